package com.bn.nook.reader.lib.util;

/**
 * Holds whether PDF rendering is in two page mode, plus a dirty bit that
 * marks the setting as changed.
 */
public final class Pdf2PageState
{
  /**
   * Bit 0x01 is the dirty flag and bit 0x02 is two-page mode. 0 means one page and clean. The
   * value is static, so all callers share one state.
   */
  private static int pdf2pageState = 0x00;

  /**
   * Returns whether or not the rendering is in two page state or one page state.
   *
   */
  protected static boolean is2PagePdf()
  {
    return (pdf2pageState & 0x02) == 0x02;
  }
  
  /**
   * Clears the dirty bit that tells us that the setting has been touched and needs
   * to be applied.
   */
  protected static void clearDirty()
  {
    pdf2pageState &= ~0x01;
  }

  /**
   * Returns the state of the dirty bit
   * @return true if the state is dirty
   */
  protected static boolean isDirty()
  {
    return (pdf2pageState & 0x01) == 0x01;
  }

  /**
   * Set the pdf2page mode to off
   */
  protected static void set1pagePdf()
  {
    // Mode setters leave the dirty bit alone. Callers must call setDirty themselves.
    pdf2pageState &= ~0x02;
  }

  /**
   * Set the pdf2page mode to on
   */
  protected static void set2pagePdf()
  {
    pdf2pageState |= 0x02;
  }

  /**
   * Set the dirty bit indicating that the state of the pdf rendering
   * mode has changed.
   */
  protected static void setDirty()
  {
    pdf2pageState |= 0x01;
  }
}
