/*
 * Reads one voxel's fit record from a DataInputStream. It reads the last iteration, then the
 * component count, then hands each component to TDFDFittingParameters in turn. Each call replaces
 * the earlier result.
 */
package mbsq.quarito.tdfdfit;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The saved fit of one voxel. Its record: the last iteration (int), the number of components
 * (int), then each component's parameters.
 */
public class NumericTDFDFitResults
{
    private int m_lastIter;
    private Vector<TDFDFittingParameters> m_fittedParametersVector = new Vector<>();

    public void readFromDataInputStream( DataInputStream in ) throws IOException
    {
        m_lastIter = in.readInt();
        int count = in.readInt();
        // A negative count stops the read with the count in the message. Zero gives an empty
        // vector.
        if ( count < 0 )
        {
            throw new IllegalArgumentException( "Negative component count " + count );
        }
        // A new vector replaces the old one, so a vector fetched earlier keeps the previous
        // record.
        m_fittedParametersVector = new Vector<>( count );
        for ( int i = 0; i < count; i++ )
        {
            TDFDFittingParameters parameters = new TDFDFittingParameters();
            parameters.readFromDataInputStream( in );
            m_fittedParametersVector.add( parameters );
        }
    }

    public Vector<TDFDFittingParameters> getFittedParametersVector()
    {
        // Returns the live vector, not a copy.
        return m_fittedParametersVector;
    }

    public int getM_lastIter()
    {
        return m_lastIter;
    }
}
