package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.SerializerProvider;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dorrolia.shaded.com.google.common.base.Objects;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collection;

/**
 * A Vector object represents a fixed-length sequence of floating-point numbers.
 * It supports most common matrix operations like vector-valued arithmetic and
 * exponentiation, as well as less common operations like cosine similarity and
 * angular distance.
 */
@JsonSerialize(using = Vector.VectorSerializer.class)
@JsonDeserialize(using = Vector.VectorDeserializer.class)
public final class Vector {
    // Maximum magnitude of the difference for two vectors to be approximately equal.
    private static final double EQUALITY_TOLERANCE = 9.99999944e-11;
    /**
     * Every method reads this buffer by absolute index 0 to dimensions-1, so results do not
     * depend on its position and no read moves it.
     */
    private final FloatBuffer contents;
    private final int dimensions;

    /**
     * Create a new vector from the given buffer of values and dimension.
     * @param contents The values to create the vector from
     * @param dimensions The dimension of the new vector
     * @throws RosetteIllegalArgumentException If the length of the backing buffer
     * is less than the desired dimension.
     */
    private Vector(FloatBuffer contents, int dimensions) {
        // Only the elements from position to limit count. Extra elements are allowed, but fewer
        // than dimensions is rejected. Every buffer filled with relative puts must be rewound to
        // position 0 before it reaches here; otherwise remaining is 0 and any nonzero dimension
        // throws.
        int remaining = contents.limit() - contents.position();
        if (remaining < dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot back size %d vector with "
                            + "Floatbuffer with only %d elements remaining",
                            dimensions, remaining));
        }
        this.contents = contents;
        this.dimensions = dimensions;
    }

    /**
     * Get the dimension of the vector
     * @return Dimension
     */
    public int dimensions() {
        return dimensions;
    }

    /**
     * Get the value in dimension d
     * @param d Dimension to look up
     * @return Value at dimension d
     * @throws IndexOutOfBoundsException If d is less than 0 or greater than
     * or equal to the dimension of the vector
     */
    public float get(int d) {
        // The check uses dimensions, not the buffer capacity, so elements past dimensions are
        // never visible through this method.
        if (d < 0 || d >= dimensions) {
            throw new IndexOutOfBoundsException(String.format(
                    "Invalid dimension: %d", d));
        }
        return contents.get(d);
    }

    /**
     * Read the vector into an array of the given length.
     * @param dest Array to read into
     * @throws RosetteIllegalArgumentException If the length of dest does
     * not match the dimensions of the vector
     */
    public void get(float[] dest) {
        // The length must match exactly. A longer array would not be filled past dimensions, and a
        // shorter one could not hold the vector.
        if (dest.length != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot place vector with dimension "
                        + "%d into array of length %d", dimensions, dest.length));
        }
        // Absolute reads leave the shared position untouched, so concurrent reads do not interfere.
        for (int i = 0; i < dimensions; i++) {
            dest[i] = contents.get(i);
        }
    }

    /**
     * Return a float array representation of this vector
     * @return float[] array of the vector
     */
    public float[] toArray() {
        float[] ret = new float[dimensions];
        get(ret);
        return ret;
    }

    // ******************* Basic arithmetic ********************

    /**
     * Add another vector to this vector component-wise.
     * @param other Vector to add
     * @return A new vector containing the sum of this vector and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public Vector add(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot add null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot add vectors of different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        // Each operation builds a fresh buffer and never writes to this vector or to other, so
        // operands can be reused after the call.
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put(contents.get(i) + other.contents.get(i));
        }
        // After dimensions relative puts, position equals limit. Rewinding is required, or the
        // constructor's remaining check fails for any dimension above zero.
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Add a scalar to each dimension of this vector.
     * @param num Scalar to add
     * @return A new vector containing each value from this one plus num
     * @throws NullPointerException If num is null
     */
    public Vector add(Number num) {
        // A null scalar is rejected up front. Its floatValue() is read once per element, so a
        // Double is narrowed to float before the addition.
        if (num == null) {
            throw new NullPointerException("Cannot add null number");
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put(contents.get(i) + num.floatValue());
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Subtract another vector from this vector component-wise.
     * @param other Vector to subtract
     * @return A new vector containing the difference of this vector and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public Vector subtract(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot subtract null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot subtract vectors of different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put(contents.get(i) - other.contents.get(i));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Subtract a scalar from each dimension of this vector.
     * @param num Scalar to subtract
     * @return A new vector containing each value from this one minus num
     * @throws NullPointerException If num is null
     */
    public Vector subtract(Number num) {
        if (num == null) {
            throw new NullPointerException("Cannot subtract null number");
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put(contents.get(i) - num.floatValue());
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Multiply this vector by another vector component-wise.
     * @param other Vector to multiply
     * @return A new vector containing the product of this vector and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public Vector multiplyElements(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot multiply null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot multiply vectors of different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put(contents.get(i) * other.contents.get(i));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Multiply each value in this vector by a scalar.
     * @param num Scalar to multiply.
     * @return A new vector containing each value from this one times num.
     * @throws NullPointerException If num is null
     */
    public Vector multiply(Number num) {
        if (num == null) {
            throw new NullPointerException("Cannot multiply null number");
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put(contents.get(i) * num.floatValue());
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Divide this vector by another vector component-wise.
     * @param other Vector to divide by
     * @return A new vector containing the quotient of this vector and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public Vector divideElements(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot divide null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot divide vectors of different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            // Division follows float rules and never throws. For example, 1/0 gives Infinity and
            // 0/0 gives NaN in that component.
            newContents.put(contents.get(i) / other.contents.get(i));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Divide each value in this vector by a scalar.
     * @param num Scalar to divide by
     * @return A new vector containing each value from this one divided by num
     * @throws NullPointerException If num is null
     */
    public Vector divide(Number num) {
        if (num == null) {
            throw new NullPointerException("Cannot divide null number");
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            // A zero scalar gives Infinity or NaN components and no exception. normalize() relies
            // on its own zero check for this reason.
            newContents.put(contents.get(i) / num.floatValue());
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    // ****************** Other unary transformations *********************

    /**
     * Raise each value in this vector by the power n.
     * @param n Power to raise by
     * @return A new vector containing the components of this vector
     * raised by the power
     * @throws NullPointerException If n is null
     */
    public Vector pow(Number n) {
        if (n == null) {
            throw new NullPointerException("Cannot raise to null number");
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            // The exponent is narrowed to float and then widened to double for Math.pow. The
            // result is narrowed back to float, so large results become Infinity.
            newContents.put((float) Math.pow(contents.get(i), n.floatValue()));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Take the logarithm of each value in this vector for a base.
     * @param n Base to use
     * @return A new vector containing the log base n of each value in this
     * @throws NullPointerException If n is null
     */
    public Vector log(Number n) {
        if (n == null) {
            throw new NullPointerException("Base cannot be null number");
        }
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            // This uses the change of base log(x)/log(n). For example, base 2 of 8 gives
            // 2.079/0.693 = 3. A base of 1 divides by zero, and non-positive elements or bases
            // give NaN or -Infinity.
            newContents.put((float) (Math.log(contents.get(i)) / Math.log(n.floatValue())));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Take the natural logarithm of each value in this vector.
     * @return A new vector containing the natural log of each value in this
     */
    public Vector log() {
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            // Zero elements give -Infinity and negative elements give NaN, with no exception.
            newContents.put((float) Math.log(contents.get(i)));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Take the base 10 logarithm of each value in this vector.
     * @return A new vector containing the base 10 log of each value in this
     */
    public Vector log10() {
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put((float) Math.log10(contents.get(i)));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Take the reciprocal of each value in this vector.
     * @return A new vector containing the reciprocal of each value in this
     */
    public Vector reciprocal() {
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            // A zero element gives Infinity, or -Infinity for -0.0.
            newContents.put(1.0f / contents.get(i));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Take the negative of each value in this vector.
     * @return A new vector containing the negative of each value in this
     */
    public Vector negative() {
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            newContents.put(-contents.get(i));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Take the square roots of each value in this vector.
     * @return A new vector containing the square roots of each value in this
     */
    public Vector sqrt() {
        FloatBuffer newContents = FloatBuffer.allocate(dimensions);
        for (int i = 0; i < dimensions; i++) {
            // Negative elements give NaN.
            newContents.put((float) Math.sqrt(contents.get(i)));
        }
        newContents.position(0);
        return new Vector(newContents, dimensions);
    }

    /**
     * Return a scalar multiple of this vector with unit magnitude
     * @return A new vector pointing in the direction of this vector with
     * unit magnitude, or this vector if its magnitude is zero.
     */
    public Vector normalize() {
        float magnitude = magnitude();
        // The zero vector has no direction. It is returned as the same instance rather than a
        // copy, which avoids the 0/0 NaNs that divide would produce.
        if (magnitude == 0) {
            return this;
        }
        return divide(magnitude);
    }

    // ****************** Norm and various basic vector properties ****************

    /**
     * Return the magnitude of the vector.
     * @return Length of the vector
     */
    public float magnitude() {
        // The sum is kept in a float, and each compound assignment narrows the double from
        // Math.pow back to float. For example, (3, 4) gives sqrt(9 + 16) = 5.
        float res = 0;
        for (int i = 0; i < dimensions; i++) {
            res += Math.pow(contents.get(i), 2);
        }
        return (float) Math.sqrt(res);
    }

    // ******************* Distance, projection, and similarity functions ********************

    /**
     * Take the dot product of this and another vector.
     * @param other Vector to take the product with
     * @return The dot product of this vector and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public float dot(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot take the dot product of null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot take dot product of vectors with different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        // The sum is kept in float, so precision is lower than euclideanDistance, which sums in
        // double.
        float result = 0;
        for (int i = 0; i < dimensions; i++) {
            result += contents.get(i) * other.contents.get(i);
        }
        return result;
    }

    /**
     * Get the Euclidean distance between this vector and another.
     * @param other Vector to get the distance to
     * @return The Euclidean distance between this and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public float euclideanDistance(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot take the distance to null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot take distance to vectors with different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        // The squared differences are summed in double and narrowed once at the end. For example,
        // (0, 0) to (3, 4) gives 5.
        double res = 0;
        for (int i = 0; i < dimensions; i++) {
            res += Math.pow(contents.get(i) - other.contents.get(i), 2);
        }
        return (float) Math.sqrt(res);
    }

    /**
     * Get the cosine similarity between this vector and another.
     * @param other Vector to get the similarity to.
     * @return The cosine similarity between this and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public float cosineSimilarity(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot measure cosine similarity with null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot measure cosine similarity of vectors with different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        // Rounding can push the ratio slightly past ±1, and the clamp keeps later Math.acos calls
        // from returning NaN. If either vector has zero magnitude the ratio is 0/0 = NaN, and
        // Math.min/max pass NaN through.
        return Math.max(-1F, Math.min(1F, dot(other) / (magnitude() * other.magnitude())));
    }

    /**
     * Get the cosine distance between this vector and another.
     * @param other Vector to get the distance from
     * @return The cosine distance between this and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public float cosineDistance(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot measure cosine distance with null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot measure cosine distance of vectors with different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        // Because similarity is clamped to [-1, 1], the result lies in [0, 2]. For example,
        // parallel vectors give 0, orthogonal ones 1, and opposite ones 2.
        return 1.0F - cosineSimilarity(other);
    }

    /**
     * Get the angular similarity between this vector and another.
     * @param other Vector to get the similarity from.
     * @return The angular similarity between this and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public float angularSimilarity(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot measure angular similarity with null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot measure angular similarity of vectors with different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        // Angular distance lies in [0, 1], so this similarity does too. For example, orthogonal
        // vectors give 0.5.
        return 1.0F - angularDistance(other);
    }

    /**
     * Get the angular distance between this vector and another.
     * @param other Vector to get the distance to
     * @return The angular distance between this and other
     * @throws NullPointerException If other is null
     * @throws RosetteIllegalArgumentException If the dimensions of this and
     * other do not match
     */
    public float angularDistance(Vector other) {
        if (other == null) {
            throw new NullPointerException("Cannot measure angular distance with null vector");
        } else if (other.dimensions != dimensions) {
            throw new RosetteIllegalArgumentException(
                    String.format("Cannot measure angular distance of vectors with different sizes. "
                        + "Expected: %d, got: %d", dimensions, other.dimensions));
        }
        // Rounding can make a vector's cosine similarity with itself come out just under 1, which
        // gives a small nonzero acos. The equality shortcut pins this case to exactly 0. It also
        // makes a zero vector compared with itself give 0 instead of NaN.
        if (equals(other)) {
            return 0.0F; // a vector is at min distance from itself
        }
        // Math.acos returns [0, π], and dividing by π maps that to [0, 1]. For example, orthogonal
        // vectors give acos(0)/π = 0.5.
        return (float) (Math.acos(cosineSimilarity(other)) / Math.PI);
    }

    // ********************** Utility and factory methods, toString, equals ****************************

    /**
     * Check equality of two vectors. Two vectors are equal if they are the
     * same class and if they contain identical elements. 
     * @param o Object to check equality with.
     * @return True if o is equal, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector)) {
            return false;
        }
        // Dimensions are compared first, so the element loop never indexes past the shorter
        // vector.
        if (dimensions != ((Vector) o).dimensions) {
            return false;
        }
        Vector other = (Vector) o;
        for (int i = 0; i < dimensions; i++) {
            // Elements are compared with float !=. This means NaN never matches, not even itself,
            // while 0.0 and -0.0 do match.
            if (contents.get(i) != other.contents.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check approximate equality of two vectors. Two vectors are approximately
     * equal if they are the same class and the magnitude of their difference
     * is below a certain tolerance.
     * @param o Object to check approximate equality with.
     * @return True if o is approximately equal, false otherwise.
     */
    public boolean approxEquals(Object o) {
        if (!(o instanceof Vector)) {
            return false;
        }
        // Vectors of different dimension are never approximately equal, however close their shared
        // elements are.
        if (dimensions != ((Vector) o).dimensions) {
            return false;
        }
        Vector other = (Vector) o;
        double magnitude = 0;
        for (int i = 0; i < dimensions; i++) {
            magnitude += Math.pow(contents.get(i) - other.contents.get(i), 2);
        }
        // The tolerance is about 1e-10, far below the float spacing near 1 (about 1.2e-7). For
        // elements of that size, only identical values pass. The comparison is strict, so a
        // difference exactly at the tolerance fails.
        return Math.sqrt(magnitude) < EQUALITY_TOLERANCE;
    }

    /**
     * Return the hash code of the vector.
     * @return Hash code of the array and dimension
     */
    @Override
    public int hashCode() {
        // toArray() copies the elements and rewinds the buffer, so hashing leaves the position at
        // 0.
        float[] a = toArray();
        // Adding 0.0f turns -0.0 into 0.0, so elements that equals() treats as equal hash alike.
        for (int i = 0; i < a.length; i++) {
            a[i] += 0.0f;
        }
        return Objects.hashCode(dimensions, Arrays.hashCode(a));
    }

    /**
     * Get a string representation of the vector.
     * @return A String containing the elements of the vector.
     */
    @Override
    public String toString() {
        StringBuilder stringContents = new StringBuilder();
        float[] c = toArray();
        // An empty vector prints as "<Vector: []>". For example, (1, 2) prints as "<Vector: [1.0,
        // 2.0]>".
        if (c.length > 0) {
            stringContents.append(Float.toString(c[0]));
            for (int i = 1; i < c.length; i++) {
                stringContents.append(", ");
                stringContents.append(Float.toString(c[i]));
            }
        }
        return String.format("<Vector: [%s]>", stringContents.toString());
    }

    /**
     * Create a float vector with the given elements.
     * @param params Values in the vector
     * @return A new Vector with the input values
     */
    public static Vector of(float...params) {
        FloatBuffer contents = FloatBuffer.allocate(params.length);
        // The relative bulk put leaves position at the end, so it must be rewound before the
        // constructor's remaining check.
        contents.put(params);
        contents.position(0);
        return new Vector(contents, params.length);
    }

    /**
     * Create a float vector with the given elements.
     * @param params Values in the vector
     * @return A new Vector with the input values
     */
    public static Vector of(double...params) {
        FloatBuffer contents = FloatBuffer.allocate(params.length);
        for (int i = 0; i < params.length; i++) {
            // The absolute put does not move the position. Each double is narrowed to float, so
            // values beyond the float range become Infinity.
            contents.put(i, (float) params[i]);
        }
        contents.position(0);
        return new Vector(contents, params.length);
    }

    /**
     * Create a vector from a buffer.
     * @param buf Buffer of values to create vector with
     * @param dimension Dimension of the new vector
     * @return A new Vector with the input values
     * @throws RosetteIllegalArgumentException If the number of elements in the
     * buffer is less than the desired dimensions.
     */
    static Vector of(FloatBuffer buf, int dimension) {
        // The slice starts at the caller's position and shares the elements but has its own
        // position and limit. Later position changes on either buffer do not affect the other, but
        // writes to the shared elements are seen by both.
        buf = buf.slice();
        return new Vector(buf, dimension);
    }

    /**
     * Create a vector that wraps the given buffer. The returned Vector
     * will contain the elements between the buffer's current position
     * and its current limit.
     * @param buf The buffer containing the vector elements
     * @return A vector of the appropriate dimension
     */
    static Vector of(FloatBuffer buf) {
        buf = buf.slice();
        // The dimension is taken from the caller's position and limit at the time of the call.
        // Slicing first keeps later bulk reads from moving the caller's position.
        return new Vector(buf, buf.limit() - buf.position());
    }

    // ******************** Static entry points to common vector operations ********************

    /**
     * Calculate the element-wise average of a set of vectors.
     * @param vectors Array of vectors to take the average over
     * @return A new vector containing element-wise averages,
     * or null if the input contains no elements
     */
    public static Vector average(Vector...vectors) {
        // A null array fails inside Arrays.asList. An empty array returns null, as with the
        // collection form.
        return average(Arrays.asList(vectors));
    }

    /**
     * Calculate the element-wise average of a set of vectors.
     * @param vectors Collection of vectors to take the average over
     * @return A new vector containing element-wise averages,
     * or null if the input contains no elements
     */
    public static Vector average(Collection<Vector> vectors) {
        // Every vector must share the first one's dimension, or add throws. For example, (1, 2)
        // and (3, 4) sum to (4, 6), and dividing by 2 gives (2, 3).
        int len = vectors.size();
        Vector sum = null;
        for (Vector v : vectors) {
            if (v == null) {
                throw new NullPointerException("Cannot take average of null");
            }
            if (sum == null) {
                // No copy is needed here: add and divide always return new vectors, so the
                // caller's first vector is never changed.
                sum = v;
            } else {
                sum = sum.add(v);
            }
        }
        if (sum == null) {
            return null; // Average of empty set is undefined
        }
        // The count is taken before the loop, and divide narrows it to float. For a single vector
        // this divides by 1 and still returns a new vector.
        return sum.divide(len);
    }

    /**
     * JSON serializer for Vector objects.
     */
    public static final class VectorSerializer extends StdSerializer<Vector> {

        /**
         * Create a serializer with no handled type given.
         */
        public VectorSerializer() {
            // Jackson creates the classes named in @JsonSerialize(using = ...) through a
            // no-argument constructor, so this one must stay.
            this(null);
        }

        /**
         * @param klass class to be serialized
         */
        public VectorSerializer(Class<Vector> klass) {
            super(klass);
        }

        @Override
        public void serialize(Vector value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            // Only the first dimensions elements are written, as a flat JSON array of numbers. The
            // deserializer reads this format back.
            gen.writeStartArray(value.dimensions);
            for (int i = 0; i < value.dimensions; i++) {
                gen.writeNumber(value.contents.get(i));
            }
            gen.writeEndArray();
        }
    }

    /**
     * JSON deserializer for vector objects.
     */
    public static final class VectorDeserializer extends StdDeserializer<Vector> {

        /**
         * Create a deserializer with no handled type given.
         */
        public VectorDeserializer() {
            // Jackson creates the classes named in @JsonDeserialize(using = ...) through a
            // no-argument constructor, so this one must stay.
            this(null);
        }

        /**
         * @param klass class to be deserialized
         */
        public VectorDeserializer(Class<Vector> klass) {
            super(klass);
        }

        @Override
        public Vector deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // The vector's dimension is the length of the JSON array read here. An empty array
            // gives a zero-dimension vector.
            float[] contents = p.readValueAs(float[].class);
            return Vector.of(contents);
        }
    }

}
