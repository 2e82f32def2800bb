package ch.zalvorio.firmware.api.timeseries;

/**
 * A time series of Double values indexed by Long times. The public constructors copy their
 * arguments.
 */
public class DoubleTimeSeries extends AbstractTimeSeries<Long, Double> {

  /** data is flat and row-major, nRows * nColumns long. */
  public DoubleTimeSeries(int nRows, int nColumns, Long[] index, Double[] data) {
    super(nRows, nColumns, index, data, new Long[nRows], new Double[nRows][nColumns]);
  }

  public DoubleTimeSeries(int nRows, int nColumns, Long[] index, Double[][] data) {
    super(nRows, nColumns, index, data, new Long[nRows], new Double[nRows][nColumns]);
  }

  private DoubleTimeSeries(Long[] index, Double[][] data, int nColumns) {
    super(index.length, nColumns, index, data);
  }

  @Override
  AbstractTimeSeries<Long, Double> createTimeSeries(int _nRows, int _nCols) {
    return new DoubleTimeSeries(allocateIndexArray(_nRows), allocateDataArray(_nRows, _nCols), _nCols);
  }

  @Override
  Long[] allocateIndexArray(int _nRows) {
    return new Long[_nRows];
  }

  @Override
  Double[][] allocateDataArray(int _nRows, int _nCols) {
    return new Double[_nRows][_nCols];
  }
}
