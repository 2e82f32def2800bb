/*
 * Checks DoubleTimeSeries' shape rules. a has 2 rows by 2 columns from a flat row-major array, b
 * has 2 rows by 1 column from nested rows, and both have times 1 and 2. concat stacks rows and
 * needs equal column counts; concatColumns joins side by side and needs the same index; slices
 * take the half-open range [start, end). Each refused shape or bound throws
 * InvalidParameterException.
 */
package ch.zalvorio.firmware.api.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidParameterException;

import org.junit.Test;

public class DoubleTimeSeriesTest {
  /**
   * The flat {1, 2, 3, 4} fills rows {1, 2} and {3, 4}.
   */
  private final DoubleTimeSeries a = new DoubleTimeSeries(2, 2, new Long[] {1L, 2L}, new Double[] {1.0, 2.0, 3.0, 4.0});
  private final DoubleTimeSeries b = new DoubleTimeSeries(2, 1, new Long[] {1L, 2L}, new Double[][] {{5.0}, {6.0}});

  @Test
  @SuppressWarnings("unchecked")
  public void concatAppendsRowsAndColumns() {
    // a.slice(1, 2) is the row at time 2, appended after both of a's rows, so the index becomes 1,
    // 2, 2.
    TimeSeries<Long, Double> rows = a.concat(new TimeSeries[] {a.slice(1, 2)});
    assertArrayEquals(new Long[] {1L, 2L, 2L}, rows.getIndex());
    assertArrayEquals(new Double[][] {{1.0, 2.0}, {3.0, 4.0}, {3.0, 4.0}}, rows.getData());
    TimeSeries<Long, Double> columns = a.concatColumns(new TimeSeries[] {b});
    assertArrayEquals(new Double[][] {{1.0, 2.0, 5.0}, {3.0, 4.0, 6.0}}, columns.getData());

    // b has 1 column against a's 2.
    assertThrows(InvalidParameterException.class, () -> a.concat(new TimeSeries[] {b}));
    // One row against a's two.
    assertThrows(InvalidParameterException.class, () -> a.concatColumns(new TimeSeries[] {a.slice(0, 1)}));
    DoubleTimeSeries otherTimes = new DoubleTimeSeries(2, 1, new Long[] {1L, 3L}, new Double[] {5.0, 6.0});
    // Same length, but times 1 and 3 do not match a's 1 and 2.
    assertThrows(InvalidParameterException.class, () -> a.concatColumns(new TimeSeries[] {otherTimes}));
    // One time for two rows.
    assertThrows(InvalidParameterException.class, () -> new DoubleTimeSeries(2, 2, new Long[] {1L}, new Double[] {1.0, 2.0}));
  }

  @Test
  public void slicesAreHalfOpen() {
    assertArrayEquals(new Long[] {2L}, a.slice(1, 2).getIndex());
    assertArrayEquals(new Double[][] {{3.0, 4.0}}, a.slice(1, 2).getData());
    assertArrayEquals(new Double[][] {{2.0}, {4.0}}, a.sliceColumns(1, 2).getData());
    // start equal to end gives 0 rows, still with 2 columns.
    assertArrayEquals(new int[] {0, 2}, a.slice(1, 1).getShape());

    // End past the 2 rows, start after end, negative start, and a column end past the 2 columns.
    assertThrows(InvalidParameterException.class, () -> a.slice(1, 3));
    assertThrows(InvalidParameterException.class, () -> a.slice(2, 1));
    assertThrows(InvalidParameterException.class, () -> a.sliceColumns(-1, 1));
    assertThrows(InvalidParameterException.class, () -> a.sliceColumns(0, 3));
  }
}
