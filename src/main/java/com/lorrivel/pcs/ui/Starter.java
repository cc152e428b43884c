package com.lorrivel.pcs.ui;

import com.lorrivel.x509.rest.model.PcsModelService;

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
    App.main(PcsModelService.getInstance(), args);
  }
}
