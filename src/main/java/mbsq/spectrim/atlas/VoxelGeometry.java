package mbsq.spectrim.atlas;

import java.util.Arrays;

/** Continuous mapping between voxel indices and patient coordinates for one image grid. */
public final class VoxelGeometry {
	public final int nx;
	public final int ny;
	public final int nz;

	private final double[] origin;
	private final double[][] steps;
	private final double[][] inverse;

	/**
	 * Creates a geometry from voxel centres. Axes are supplied as patient-coordinate column vectors.
	 * Axes are intentionally not orthogonalized; only a non-singular determinant is required.
	 */
	public VoxelGeometry(int nx, int ny, int nz, double[] origin, double[] x, double[] y, double[] z) {
		// Zero-sized axes are rejected, so size() is always at least 1.
		if(nx < 1 || ny < 1 || nz < 1) throw new IllegalArgumentException("Empty image grid");
		this.nx = nx;
		this.ny = ny;
		this.nz = nz;
		this.origin = vector(origin);
		steps = new double[][] { vector(x), vector(y), vector(z) };
		// Scalar triple product of the axes. The absolute 1e-10 limit depends on the axis units.
		double determinant = dot(x, cross(y, z));
		if(!Double.isFinite(determinant) || Math.abs(determinant) < 1e-10)
			throw new IllegalArgumentException("Singular image geometry");
		// Rows are the cross products divided by the determinant, giving the inverse of the matrix
		// whose columns are x, y and z.
		inverse = new double[][] { scale(cross(y, z), 1 / determinant), scale(cross(z, x), 1 / determinant),
			scale(cross(x, y), 1 / determinant) };
	}
	private static double[] vector(double[] value) {
		if(value == null || value.length != 3) throw new IllegalArgumentException("Expected a three-dimensional vector");
		for(double v : value) if(!Double.isFinite(v)) throw new IllegalArgumentException("Non-finite geometry");
		// Cloned so later changes to the caller's array do not move the geometry.
		return value.clone();
	}
	/**
	 * Throws ArithmeticException instead of wrapping on overflow.
	 */
	public int size() { return Math.multiplyExact(Math.multiplyExact(nx, ny), nz); }
	/**
	 * x varies fastest, for example nx=4, ny=3: (1,2,0) gives 9. Indices are not range-checked.
	 */
	public int offset(int x, int y, int z) { return x + nx * (y + ny * z); }
	/** Returns the patient-coordinate voxel-centre origin. */
	public double[] origin() { return origin.clone(); }
	/** Returns a patient-coordinate voxel-axis vector. */
	public double[] step(int axis) { return steps[axis].clone(); }
	/** Returns the spacing in the axis unit. */
	public double spacing(int axis) { return norm(steps[axis]); }
	/** Maps continuous zero-based voxel coordinates to patient coordinates. */
	public double[] patient(double x, double y, double z) {
		var result = origin.clone();
		for(int component = 0; component < 3; component++)
			result[component] += x * steps[0][component] + y * steps[1][component] + z * steps[2][component];
		return result;
	}
	/** Inverse of {@link #patient(double, double, double)}. */
	public double[] voxel(double[] point) {
		var delta = subtract(point, origin);
		// Continuous coordinates; no rounding to voxel indices.
		return new double[] { dot(inverse[0], delta), dot(inverse[1], delta), dot(inverse[2], delta) };
	}
	/** Whether a patient coordinate lies in the mathematical image-volume extent. */
	public boolean contains(double[] point) {
		var v = voxel(point);
		// The origin is a voxel centre, so the extent reaches half a voxel past each edge centre;
		// nx=4 covers [-0.5, 3.5). The upper bound is exclusive.
		return v[0] >= -0.5 && v[0] < nx - 0.5 && v[1] >= -0.5 && v[1] < ny - 0.5 && v[2] >= -0.5 && v[2] < nz - 0.5;
	}
	/** Returns the voxel-to-RAS affine, negating the first two patient axes. */
	public double[][] rasAffine() {
		var result = new double[4][4];
		result[3][3] = 1;
		for(int row = 0; row < 3; row++) {
			// Rows 0 and 1, both axis terms and origin, are negated; the third row is kept.
			double rasSign = row < 2 ? -1 : 1;
			for(int column = 0; column < 3; column++) result[row][column] = rasSign * steps[column][row];
			result[row][3] = rasSign * origin[row];
		}
		return result;
	}
	/** Returns the greatest patient-coordinate corner distance from another geometry. */
	public double maximumCornerDifference(VoxelGeometry other) {
		// Different dimensions return infinity so any distance tolerance fails.
		if(nx != other.nx || ny != other.ny || nz != other.nz) return Double.POSITIVE_INFINITY;
		double result = 0;
		// Compares all eight corners; a single-voxel axis just repeats index 0.
		for(int z : new int[] { 0, nz - 1 }) for(int y : new int[] { 0, ny - 1 }) for(int x : new int[] { 0, nx - 1 })
			result = Math.max(result, norm(subtract(patient(x, y, z), other.patient(x, y, z))));
		return result;
	}

	public static double[] add(double[] a, double[] b) { return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] }; }
	public static double[] subtract(double[] a, double[] b) { return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] }; }
	public static double[] scale(double[] a, double s) { return new double[] { a[0] * s, a[1] * s, a[2] * s }; }
	public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
	public static double norm(double[] a) { return Math.sqrt(dot(a, a)); }
	public static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1],
			a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	@Override public String toString() {
		return nx + " x " + ny + " x " + nz + "; spacing mm "
			+ Arrays.toString(new double[] { spacing(0), spacing(1), spacing(2) });
	}

}
