/*
 * Holds a two-dimensional table whose rows are labelled by an index array, and builds new tables
 * by appending rows or columns and by cutting row or column ranges. Subclasses supply the array
 * allocation and a factory for a result of the same kind; every operation creates its result
 * through that factory and then copies into the arrays from its getIndex and getData, which in
 * this class return the instance's own arrays. Shape and length are set once at construction, and
 * data[r] holds the values for index[r].
 */
package ch.zalvorio.firmware.api.timeseries;

import java.security.InvalidParameterException;
import java.util.Arrays;

public abstract class AbstractTimeSeries<T, V> implements TimeSeries<T, V> {
  private final int[] shape;
  private final int length;
  private final T[] index;
  private final V[][] data;

  protected AbstractTimeSeries() {
    shape = new int[] {0, 0};
    length = shape[0];
    index = allocateIndexArray(0);
    data = allocateDataArray(0, 0);
  }

  /**
   * Uses the given arrays directly, without copying them or checking them against the row and
   * column counts.
   */
  protected AbstractTimeSeries(int _nRows, int _nColumns, T _index[], V _data[][]) {
    shape = new int[] {_nRows, _nColumns};
    length = shape[0];
    index = _index;
    data = _data;
  }

  /**
   * Copies a row-major flat array into the given 2D target; with 2 rows and 3 columns,
   * incomingData must hold 6 values and row 1 takes elements 3 to 5. The target arrays must
   * already have that shape.
   */
  protected AbstractTimeSeries(int _nRows, int _nColumns, T incomingIndex[], V incomingData[],
      T _index[], V _data[][]) {
    if (_nRows != incomingIndex.length || _nRows*_nColumns != incomingData.length) {
      throw new InvalidParameterException("row and columns must match");
    }
    shape = new int[] {_nRows, _nColumns};
    length = shape[0];
    index = _index;
    System.arraycopy(incomingIndex, 0, _index, 0, _nRows);
    data = _data;
    for (int i = 0; i < shape[0]; i++) {
      System.arraycopy(incomingData, i*shape[1], data[i], 0, shape[1]);
    }
  }

  protected AbstractTimeSeries(int _nRows, int _nColumns, T incomingIndex[], V incomingData[][],
      T _index[], V _data[][]) {
    if (_nRows != incomingIndex.length || _nRows != incomingData.length
        || _nRows > 0 && _nColumns != incomingData[0].length) {
      throw new InvalidParameterException("row and columns must match");
    }
    shape = new int[] {_nRows, _nColumns};
    length = shape[0];
    index = _index;
    System.arraycopy(incomingIndex, 0, _index, 0, _nRows);
    data = _data;
    for (int i = 0; i < shape[0]; i++) {
      System.arraycopy(incomingData[i], 0, data[i], 0, shape[1]);
    }
  }

  @Override
  public int[] getShape() { return shape; }

  @Override
  public int getLength() { return length; }

  @Override
  public T[] getIndex() { return index; }

  @Override
  public V[][] getData() { return data; }

  @Override
  public TimeSeries concat(TimeSeries<T, V>[] other) {
    // Only column counts are checked while rows are summed, so 3 rows plus series of 2 and 4 rows
    // give 9, and the last series' rows start at offset 5.
    int newRows = length;
    int newCols = shape[1];
    for (TimeSeries<T, V> ts : other) {
      if (newCols != ts.getShape()[1]) {
        throw new InvalidParameterException(
            "Time series to be concatenated must have the same shape[1]");
      }
      newRows += ts.getLength();
    }
    TimeSeries<T, V> result = createTimeSeries(newRows, shape[1]);
    System.arraycopy(index, 0, result.getIndex(), 0, length);
    int iOffset = length;
    for (TimeSeries<T, V> ts : other) {
      System.arraycopy(ts.getIndex(), 0, result.getIndex(), iOffset, ts.getLength());
      iOffset += ts.getLength();
    }
    // Now handle data
    Object[][] newData = result.getData();
    // rOffset keeps running across this series and every other one, so each copy lands right after
    // the rows placed before it.
    int rOffset = 0;
    for (int i = 0; i < length; i++) {
      System.arraycopy(this.data[i], 0, newData[rOffset++], 0, shape[1]);
    }
    for (TimeSeries<T, V> ts : other) {
      Object[][] oldData = ts.getData();
      for (int r = 0; r < ts.getLength(); r++) {
        System.arraycopy(oldData[r], 0, newData[rOffset++], 0, ts.getShape()[1]);
      }
    }
    return result;
  }

  @Override
  public TimeSeries concatColumns(final TimeSeries<T, V>[] other) {
    int newCols = shape[1];
    for (TimeSeries<T, V> ts : other) {
      if (shape[0] != ts.getShape()[0]) {
        throw new InvalidParameterException(
            "TimeSeries to be concatenated columnwise must have the same shape[0]");
      }
      // Indices are compared element by element with equals, so all series must share the same row
      // labels in the same order.
      if (!Arrays.equals(index, ts.getIndex())) {
        throw new InvalidParameterException(
            "TimeSeries to be concatenated columnwise must have the same indices");
      }
      newCols += ts.getShape()[1];
    }
    TimeSeries<T, V> result = createTimeSeries(length, newCols);
    System.arraycopy(index, 0, result.getIndex(), 0, length);
    // Now handle data
    Object[][] newData = result.getData();
    for (int r = 0; r < length; r++) {
      System.arraycopy(data[r], 0, newData[r], 0, shape[1]);
    }
    // Each series' columns go after all columns placed so far; with 2 own columns and others of 3
    // and 1, they start at columns 2 and 5.
    int cOffset = shape[1];
    for (TimeSeries<T, V> ts : other) {
      Object[][] oldData = ts.getData();
      final int shapeC = ts.getShape()[1];
      for (int r = 0; r < ts.getLength(); r++) {
        System.arraycopy(oldData[r], 0, newData[r], cOffset, shapeC);
      }
      cOffset += shapeC;
    }
    return result;
  }

  @Override
  public TimeSeries slice(Integer start, Integer end) {
    // End is exclusive, and start equal to end yields a zero-row series; slice(1, 3) keeps rows 1
    // and 2.
    if (start <= end && start >= 0 && end <= this.length) {
      TimeSeries<T, V> result = createTimeSeries(end - start, shape[1]);
      System.arraycopy(index, start, result.getIndex(), 0, end - start);
      Object[][] newData = result.getData();
      for (int r = 0; r < end - start; r++) {
        System.arraycopy(data[start + r], 0, newData[r], 0, shape[1]);
      }
      return result;
    }
    throw new InvalidParameterException(
        "Start and end indices must satisfy 0 <= start <= end <= shape[0]");
  }

  @Override
  public TimeSeries sliceColumns(Integer start, Integer end) {
    // The same range rule applies over columns, while every row and the whole index are kept.
    if (start <= end && start >= 0 && end <= this.shape[1]) {
      TimeSeries<T, V> result = createTimeSeries(shape[0], end - start);
      System.arraycopy(index, 0, result.getIndex(), 0, length);
      Object[][] newData = result.getData();
      for (int r = 0; r < length; r++) {
        System.arraycopy(data[r], start, newData[r], 0, end - start);
      }
      return result;
    }
    throw new InvalidParameterException(
        "Start and end indices must satisfy 0 <= start <= end <= shape[1]");
  }

  /**
   * creates a new TimeSeries matching the scalar type of the receiver
   * @param _nRows number of rows in the result
   * @param _nCols number of columns in the result
   * @return a new TimeSeries object of the same dataType with _nRows rows and _nCols columns.
   */
  abstract AbstractTimeSeries<T, V> createTimeSeries(int _nRows, int _nCols);

  /**
   * Called from the no-argument constructor before any subclass constructor body runs, so
   * implementations must not rely on subclass fields.
   */
  abstract T[] allocateIndexArray(int _nRows);
  abstract V[][] allocateDataArray(int _nRows, int _nCols);
}
