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
 * An immutable Vector representation.
 */
@JsonSerialize(using = Vector.VectorSerializer.class)
@JsonDeserialize(using = Vector.VectorDeserializer.class)
public final class Vector {
  // maximum euclidean distance to consider vectors equal with approxEquals
  private static final double EQUALITY_TOLERANCE = 9.99999944e-11;

  /**
   * Backing buffer may be a slice of a caller's buffer; elements are read with absolute get(i)
   * from index 0, so its position is never moved.
   */
  private final FloatBuffer contents;
  private final int dimensions;

  private Vector(FloatBuffer contents, int dimensions) {
    // Only the remaining span is checked; the buffer may hold more than dimensions elements, and
    // the extra tail is ignored by every operation here.
    int remaining = contents.limit() - contents.position();
    if (remaining < dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot back size %d vector with Floatbuffer with only %d elements remaining",
          dimensions, remaining));
    }
    this.contents = contents;
    this.dimensions = dimensions;
  }

  private Vector(float[] contents) {
    this(FloatBuffer.wrap(contents), contents.length);
  }

  /**
   * @return the size of this Vector
   */
  public int dimensions() {
    return dimensions;
  }

  /**
   * @param  index of value to fetch
   * @return value at index
   */
  public float get(int index) {
    if (index >= 0 && index < dimensions) {
      return contents.get(index);
    } else {
      throw new IndexOutOfBoundsException(String.format("Invalid dimension: %d", index));
    }
  }

  /**
   * @param dest copy the contents into this array. Must be the same size as this vector.
   * @throws RosetteIllegalArgumentException
   *          if this vector is not the same dimension.
   */
  public void get(float[] dest) {
    if (dest.length != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot place vector with dimension %d into array of length %d",
          dimensions, dest.length));
    }
    // Absolute reads leave the shared position untouched, so concurrent reads do not interfere.
    for (int i = 0; i < dimensions; i++) {
      dest[i] = contents.get(i);
    }
  }

  /**
   * @return the contents of this Vector as a float[]
   */
  public float[] toArray() {
    float[] ret = new float[dimensions];
    get(ret);
    return ret;
  }

  /**
   * @param other other vector to be added
   * @return sum of this vector and other
   */
  public Vector add(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot add null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot add vectors of different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put(contents.get(i) + other.contents.get(i));
    }
    // Relative puts leave position at dimensions; rewinding makes limit minus position equal
    // dimensions so the constructor check passes and bulk reads start at 0.
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param num scalar, added elementwise
   * @return the result of adding to each element of this vector
   */
  public Vector add(Number num) {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      // Scalar is converted to float per element; a Number such as a large long or precise double
      // loses precision here, and a null num throws NullPointerException even on a zero-length
      // vector only if the loop runs.
      newContents.put(contents.get(i) + num.floatValue());
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param other other vector to be subtracted
   * @return difference of this vector and other
   */
  public Vector subtract(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot subtract null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot subtract vectors of different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put(contents.get(i) - other.contents.get(i));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param num scalar, subtracted elementwise
   * @return the result of subtracting to each element of this vector
   */
  public Vector subtract(Number num) {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put(contents.get(i) - num.floatValue());
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param other vector for elementwise multiplication
   * @return elementwise multiplication
   */
  public Vector multiplyElements(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot multiply null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot multiply vectors of different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put(contents.get(i) * other.contents.get(i));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param num scalar, multiplied to each element
   * @return the result of multiplying this vector by scalar num
   */
  public Vector multiply(Number num) {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put(contents.get(i) * num.floatValue());
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param other vector for elementwise division
   * @return elementwise division
   */
  public Vector divideElements(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot divide null vector");
    }
    if (other.dimensions() != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot divide vectors of different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions()));
    }

    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      // Division follows float rules: a zero divisor yields Infinity or NaN rather than throwing.
      newContents.put(contents.get(i) / other.contents.get(i));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param num scalar, to be divided elementwise
   * @return the result of dividing this vector by scalar num
   */
  public Vector divide(Number num) {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      // Dividing by zero gives Infinity, or NaN for zero elements; no exception is raised.
      newContents.put(contents.get(i) / num.floatValue());
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param power scalar, to raise each element to the power of
   * @return the result of raising each element of this vector to the power of scalar power
   */
  public Vector pow(Number power) {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put((float) Math.pow(contents.get(i), power.floatValue()));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @param base base of logarithm
   * @return the result of taking logarithm of the elements of this vector with base
   */
  public Vector log(Number base) {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      // Change of base: log_b(x) = ln(x)/ln(b), e.g. x=8, b=2 gives 2.079/0.693 = 3. Base 1
      // divides by zero, and non-positive elements give NaN or -Infinity.
      newContents.put((float) (Math.log(contents.get(i)) / Math.log(base.floatValue())));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * Return the result of taking logarithm of the elements of this vector with e as base.
   *
   * @return natural logarithm
   */
  public Vector log() {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put((float) (Math.log(contents.get(i))));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * Return the result of taking logarithm of the elements of this vector to base 10.
   *
   * @return base 10 logarithm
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
   * @return a Vector where the elements are the reciprocals of this Vector's elements
   */
  public Vector reciprocal() {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put(1f / contents.get(i));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * @return a Vector where the elements are the negatives of this Vector's elements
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
   * @return a Vector where the elements are the square roots of this Vector's elements
   */
  public Vector sqrt() {
    FloatBuffer newContents = FloatBuffer.allocate(dimensions);
    for (int i = 0; i < dimensions; i++) {
      newContents.put((float) Math.sqrt(contents.get(i)));
    }
    newContents.position(0);
    return new Vector(newContents, dimensions);
  }

  /**
   * normalize the magnitude of this vector to 1.
   *
   * @return the normalized vector
   */
  public Vector normalize() {
    float magnitude = magnitude();
    // A zero vector has no direction; returning this avoids dividing by zero and filling the
    // result with NaN.
    if (magnitude == 0) {
      return this;
    }
    return divide(magnitude);
  }

  /**
   * @return the magnitude of this Vector
   */
  public float magnitude() {
    float res = 0f;
    for (int i = 0; i < dimensions; i++) {
      // Squares accumulate in float, so very large components can overflow to Infinity, whereas
      // euclideanDistance accumulates in double.
      res += (float) Math.pow(contents.get(i), 2);
    }
    return (float) Math.sqrt(res);
  }

  /**
   * @param other vector for dot product operation
   * @return the dot product of this vector with other
   */
  public float dot(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot take the dot product of null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot take dot product of vectors with different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }
    float result = 0;
    for (int i = 0; i < dimensions; i++) {
      result += contents.get(i) * other.contents.get(i);
    }
    return result;
  }

  /**
   * @param other vector for euclidean distance operation
   * @return the euclidean distance between this vector and other
   */
  public float euclideanDistance(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot take the distance to null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot take distance to vectors with different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    double res = 0;
    for (int i = 0; i < dimensions; i++) {
      res += Math.pow(contents.get(i) - other.contents.get(i), 2);
    }
    return (float) Math.sqrt(res);
  }

  /**
   * @param other vector for cosine similarity operation
   * @return the cosine similarity between this vector and other
   */
  public float cosineSimilarity(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot measure cosine similarity with null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot measure cosine similarity of vectors with different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    // If either vector has zero magnitude this divides by zero and yields NaN or Infinity rather
    // than throwing.
    return dot(other) / (this.magnitude() * other.magnitude());
  }

  /**
   * @param other vector for cosine distance operation
   * @return the cosine distance between this vector and other
   */
  public float cosineDistance(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot measure cosine distance with null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot measure cosine distance of vectors with different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    return 1 - cosineSimilarity(other);
  }

  /**
   * @param other vector for angular similarity operation
   * @return angular similarity between this vector and other
   */
  public float angularSimilarity(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot measure angular similarity with null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot measure angular similarity of vectors with different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    return 1 - angularDistance(other);
  }

  /**
   * @param other vector for angular distance operation
   * @return angular distance between this vector and other
   */
  public float angularDistance(Vector other) {
    if (other == null) {
      throw new NullPointerException("Cannot measure angular distance with null vector");
    }
    if (other.dimensions != dimensions) {
      throw new RosetteIllegalArgumentException(String.format(
          "Cannot measure angular distance of vectors with different sizes. Expected: %d, got: %d",
          dimensions, other.dimensions));
    }

    // acos of a cosine in [-1, 1] lies in [0, pi], so dividing by pi maps the distance to [0, 1]:
    // orthogonal vectors give 0.5, opposite ones 1. Rounding can push the cosine just past 1,
    // where acos returns NaN.
    return (float) (Math.acos(cosineSimilarity(other)) / Math.PI);
  }

  /**
   * @return true if the contents of other are identical to those of this
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Vector)) {
      return false;
    }
    if (dimensions != ((Vector) o).dimensions) {
      return false;
    }
    Vector other = (Vector) o;
    for (int i = 0; i < dimensions; i++) {
      // Uses float ==, so NaN elements never compare equal and 0.0f equals -0.0f; hashCode turns
      // -0.0f into 0.0f to match.
      if (contents.get(i) != other.contents.get(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Return true if the contents of a given vector approx. equals to the contents of this vector.
   * Two vectors are approx. equal when their euclidean distance is less than
   * {@code EQUALITY_TOLERANCE}.
   *
   * This method should be used in place of {@code equals()} when comparing vectors with potentially
   * errorful elements.
   *
   * @return true if the contents of other approx. equal to those of this
   */
  public boolean approxEquals(Object o) {
    if (!(o instanceof Vector)) {
      return false;
    }
    if (dimensions != ((Vector) o).dimensions) {
      return false;
    }

    Vector other = (Vector) o;
    double magnitude = 0;
    for (int i = 0; i < dimensions; i++) {
      // The difference is computed in float, then squared and summed in double before the square
      // root is compared with the tolerance.
      magnitude += Math.pow(contents.get(i) - other.contents.get(i), 2);
    }

    // Assume exact equal if it's below the tolerance
    return Math.sqrt(magnitude) < EQUALITY_TOLERANCE;
  }

  @Override
  public int hashCode() {
    // Builds a copy of the contents via toArray, so hashing costs a full array allocation each
    // call.
    float[] a = this.toArray();
    for (int i = 0; i < a.length; i++) {
      a[i] += 0.0f;
    }
    return Objects.hashCode(dimensions, Arrays.hashCode(a));
  }

  @Override
  public String toString() {
    StringBuilder stringContents = new StringBuilder();
    float[] c = this.toArray();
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
   * @param  values values to put into the Vector
   * @return a Vector of values
   */
  public static Vector of(float... values) {
    FloatBuffer contents = FloatBuffer.allocate(values.length);
    contents.put(values);
    contents.position(0);
    return new Vector(contents, values.length);
  }

  /**
   * @param  values values to put into the Vector
   * @return a Vector of values
   */
  public static Vector of(double... values) {
    FloatBuffer contents = FloatBuffer.allocate(values.length);
    for (int i = 0; i < values.length; i++) {
      // Absolute put does not move position, but position is still reset below so the constructor
      // sees the full remaining length.
      contents.put(i, (float) values[i]);
    }
    contents.position(0);
    return new Vector(contents, values.length);
  }

  /**
   * Construct a vector whose backing data is a given NIO Buffer.
   */
  static Vector of(FloatBuffer buf, int length) {
    // slice starts at the caller's position and shares the caller's data but has its own position
    // and limit, so resets done by this class never move the caller's buffer. Writes to the
    // caller's buffer remain visible in the vector.
    buf = buf.slice();
    return new Vector(buf, length);
  }

  static Vector of(FloatBuffer buf) {
    buf = buf.slice();
    // The slice starts at the caller's position, so reads by absolute index start there too.
    return new Vector(buf, buf.limit() - buf.position());
  }

  /**
   * Calculate the average Vector of a varargs of vectors.
   *
   * @param  vectors Vectors to element-wise sum
   * @return the average vector of vectors
   */
  public static Vector average(Vector... vectors) {
    return average(Arrays.asList(vectors));
  }

  /**
   * Calculate the average vector of a collection of vectors.
   *
   * @param  vectors Vectors to element-wise sum
   * @return the average vector of vectors
   */
  public static Vector average(Collection<Vector> vectors) {
    if (vectors.isEmpty()) {
      // An empty collection yields null rather than a zero-length vector, so callers must check
      // for null.
      return null;
    }
    int len = vectors.size();
    Vector sum = null;
    for (Vector v : vectors) {
      if (sum == null) {
        // The first vector is used as the starting sum; add returns new vectors, so no input is
        // modified. A null element after the first makes add throw, and mismatched sizes throw
        // RosetteIllegalArgumentException.
        sum = v;
      } else {
        sum = sum.add(v);
      }
    }
    // Divides the element-wise sum by the count, e.g. (1,2) and (3,4) sum to (4,6), then divide by
    // 2 to give (2,3).
    return sum.divide(len);
  }

  /**
   * The Jackson Serializer for a Vector.
   */
  public static final class VectorSerializer extends StdSerializer<Vector> {

    public VectorSerializer() {
      this(null);
    }

    public VectorSerializer(Class<Vector> klass) {
      super(klass);
    }

    @Override
    public void serialize(Vector value, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      // Passing the size lets the generator know the array length in advance; elements are written
      // as a flat JSON array of numbers.
      gen.writeStartArray(value.dimensions);
      for (int i = 0; i < value.dimensions; i++) {
        gen.writeNumber(value.contents.get(i));
      }
      gen.writeEndArray();
    }
  }

  /**
   * The Jackson Deserializer for a Vector.
   */
  public static final class VectorDeserializer extends StdDeserializer<Vector> {

    public VectorDeserializer() {
      this(null);
    }

    public VectorDeserializer(Class<Vector> klass) {
      super(klass);
    }

    @Override
    public Vector deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
      // Expects a JSON array of numbers; the array is copied into a new buffer by Vector.of, so
      // the vector owns its data.
      float[] contents = p.readValueAs(float[].class);
      return Vector.of(contents);
    }
  }
}
