package demo;

import java.io.Serializable;

/**
 * Counts the pages that show it: each read of hits adds the step. A counter lives as long
 * as the scope its managed bean is declared in.
 */
public class Counter implements Serializable
{
  public int getHits()
  {
    mHits += mStep;
    return mHits;
  }

  public void setStep(int step)
  {
    mStep = step;
  }

  private int mHits;
  private int mStep;
  private static final long serialVersionUID = 1L;
}
