package com.lorrivel.ccx509.core.utils;

/** The class of pair of left and right objects.
 *  @param <X> type of left object
 *  @param <Y> type of right object */
public class Pair<X, Y> {

  private X x;
  private Y y;
  private final int hashValue;

  /** Constructor of Pair objects.
   *
   * @param x - the left object
   * @param y - the right object */
  public Pair(X x, Y y) {
    this.x = x;
    this.y = y;
    // The hash is computed once here, so both elements must be non-null and their hashes must not
    // change afterwards.
    this.hashValue = x.hashCode() * 31 + y.hashCode();
  } // Pair()


  /** Getter for left object
   *
   * @return left object */
  public X getLeft() { return x; }


  /** Getter for right object
   *
   * @return right object */
  public Y getRight() { return y; }


  /**
   * equals is not overridden, so two pairs with equal contents still differ as map keys despite
   * equal hashes.
   */
  @Override
  public int hashCode() {
    return hashValue;
  } // hashCode()

} // Pair class
