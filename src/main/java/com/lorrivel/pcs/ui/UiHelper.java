package com.lorrivel.pcs.ui;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Helper methods for UI-related operations.
 */
public class UiHelper {

  /**
   * This instance exists only so its class can be used to look up the package's implementation
   * version.
   */
  private static ServiceClass sc = new ServiceClass();

  private static class ServiceClass {

  }

  /**
   * Returns application's title.
   * 
   * @return the String application title message
   */
  public static String getApplicationTitle() {
    return ResourceHelper.getInstance().getLocalizedString(UiHelper.class, "applicationTitleLbl");
  }
  
  /**
   * Returns application's version.
   * 
   * @return the application's version
   */
  public static String getApplicationVersion() {
    // The value comes from the jar manifest and is null when the package carries no version
    // attribute.
    return UiHelper.sc.getClass().getPackage().getImplementationVersion();
  }
  
    /**
   * Returns the dialog for choosing a token.
   * 
   * @param aOwnerStage   the owner's window
   * @param aAvailableTokens an observable list with all the tokens found
   * @return dialog for choosing a token; its result is the selected token or null
   */
  public static Dialog<String> getTokenPathDialog(final Stage aOwnerStage, final ObservableList<String> aAvailableTokens) {

    final int DLG_WIDTH = 200;
    final int DLG_HEIGHT = 200;

    ListView<String> listView = new ListView<>();
    listView.setItems(aAvailableTokens);

    AnchorPane pane = new AnchorPane();
    pane.getChildren().add(listView);
    // Negative anchors pull the list 3 pixels past each edge of the pane, which hides the pane's
    // border.
    AnchorPane.setBottomAnchor(listView, -3D);
    AnchorPane.setTopAnchor(listView, -3D);
    AnchorPane.setLeftAnchor(listView, -3D);
    AnchorPane.setRightAnchor(listView, -3D);

    Dialog<String> tokenPathDlg = new Dialog<>();
    tokenPathDlg.setTitle(ResourceHelper.getInstance().getLocalizedString(UiHelper.class, "deviceChoice"));
    tokenPathDlg.getDialogPane().setPrefSize(DLG_WIDTH, DLG_HEIGHT);

    ButtonType buttonTypeClose = new ButtonType(ResourceHelper.getInstance().getLocalizedString(UiHelper.class, 
                                                                                                "cancelLbl"),
                                                ButtonBar.ButtonData.CANCEL_CLOSE);

    tokenPathDlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, buttonTypeClose);
    tokenPathDlg.getDialogPane().setContent(pane);
    tokenPathDlg.initOwner(aOwnerStage);
    // The dialog is non-modal and the caller is responsible for showing it.
    tokenPathDlg.initModality(Modality.NONE);

    // Cancel, or OK pressed with nothing selected, gives a null result.
    tokenPathDlg.setResultConverter(button -> button == ButtonType.OK ? listView.getSelectionModel().getSelectedItem()
                                                                      : null);

    return tokenPathDlg;
  }
  
  /**
   * Shows a JavaFX alert with the given message.
   * 
   * @param primaryStage the owner window
   * @param message      the message text to show
   * @param alertType    the alert type
   */
    public static void showAlert(Stage primaryStage, String message, Alert.AlertType alertType) {
        Alert alert = new Alert(alertType);
        alert.initOwner(primaryStage);
        alert.setTitle(getApplicationTitle());
        alert.setContentText(message);
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
