package com.lorrivel.pcs.ui;

/**
 * Launcher class that delegates to {@link App}.
 *
 */
public class Starter {

  /**
   * The application entry point.
   *  
   * @param args the command line parameters
   */
  public static void main(String[] args) {
    // The real startup is done by App.
    App.main(args);
  }
}
