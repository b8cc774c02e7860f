package mbsq.spectrim.decisionforest.results;

import java.util.Map;
import java.util.TreeMap;

/**
 * Votes for one test row: each tree adds the class distribution of the leaf the row reached.
 */
public class ResultMap {

    private final TreeMap<String, Double> votes = new TreeMap<>();
    private double total;

    /**
     * Adds one tree's vote: the leaf's class counts as fractions that sum to 1. An empty
     * population adds nothing.
     */
    void add(Map<String, Integer> population) {
        double count = 0;
        for (int n : population.values()) {
            count += n;
        }
        if (count == 0) {
            return;
        }
        for (Map.Entry<String, Integer> entry : population.entrySet()) {
            votes.merge(entry.getKey(), entry.getValue() / count, Double::sum);
        }
        total++;
    }

    void mergeWith(ResultMap other) {
        for (Map.Entry<String, Double> entry : other.votes.entrySet()) {
            votes.merge(entry.getKey(), entry.getValue(), Double::sum);
        }
        total += other.total;
    }

    /**
     * The class with the most votes (the first in name order on a tie), or null without votes.
     */
    public String getMax() {
        String max = null;
        for (Map.Entry<String, Double> entry : votes.entrySet()) {
            if (max == null || entry.getValue() > votes.get(max)) {
                max = entry.getKey();
            }
        }
        return max;
    }

    /**
     * The share of the votes for klasse, from 0 to 1.
     */
    public double getProbability(String klasse) {
        return total == 0 ? 0 : votes.getOrDefault(klasse, 0.0) / total;
    }

    Map<String, Double> getVotes() {
        return votes;
    }
}
