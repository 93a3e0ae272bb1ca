package com.crashlytics.tools.android.onboard;

/**
 * Code held in memory, such as an example file. Applied changes edit the held text.
 */
public class StubCode implements Code {
  private String _code;
  private StringBuilder _buffer;
  /**
   * Net characters inserted minus deleted since start(), as in FileCode.
   */
  private int _currentOffset;

  public StubCode(String code) {
    _code = code;
  }

  @Override
  public String getCode() {
    return _code;
  }

  @Override
  public void start() throws CodeModificationException {
    _buffer = new StringBuilder(_code);
    _currentOffset = 0;
  }

  @Override
  public void delete(int start, int numCharsDeleting) throws CodeModificationException {
    _buffer.delete(start + _currentOffset, start + numCharsDeleting + _currentOffset);
    _currentOffset -= numCharsDeleting;
  }

  @Override
  public void insert(int start, String text) throws CodeModificationException {
    _buffer.insert(start + _currentOffset, text);
    _currentOffset += text.length();
  }

  @Override
  public void complete() throws CodeModificationException {
    _code = _buffer.toString();
  }
}
