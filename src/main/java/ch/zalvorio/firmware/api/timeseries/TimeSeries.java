package ch.zalvorio.firmware.api.timeseries;

/**
 * Rows of values of type V, each row known by an index entry of type T (a time).
 */
public interface TimeSeries<T, V> {
  /** {rows, columns} */
  int[] getShape();

  int getLength();

  T[] getIndex();

  V[][] getData();

  TimeSeries concat(TimeSeries<T, V>[] other);

  TimeSeries concatColumns(TimeSeries<T, V>[] other);

  TimeSeries slice(Integer start, Integer end);

  TimeSeries sliceColumns(Integer start, Integer end);
}
