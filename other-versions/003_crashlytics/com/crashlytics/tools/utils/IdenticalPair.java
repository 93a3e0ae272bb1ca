package com.crashlytics.tools.utils;

/**
 * The IdenticalPair class provides an object containing two related values
 * of the same type. 
 *
 * @param  <A> A class type
 */
public class IdenticalPair<A> extends Pair<A, A> {

  /**
   * Construct an identical pair.
   *
   * @param fst The first element of the pair
   * @param snd The second element of the pair
   */
  public IdenticalPair(A fst, A snd) {
    super(fst, snd);
  }

  public static <A> IdenticalPair<A> of(A a, A b) {
    return new IdenticalPair<A>(a, b);
  }

  /**
   * When swap is true the arguments are stored reversed, so of(a, b, true) holds the same as of(b,
   * a).
   */
  public static <A> IdenticalPair<A> of(A a, A b, boolean swap) {
    return swap ? new IdenticalPair<A>(b, a) : new IdenticalPair<A>(a, b);
  }

  /**
   * Builds a new pair and leaves this one unchanged.
   */
  public IdenticalPair<A> cloneSwapped() {
    return new IdenticalPair<A>(snd, fst);
  }
}
