/*
 * Implements the certificate-maintenance dialog with JavaFX windows owned by the given stage.
 * Informational and warning messages go through one helper that puts the joined lines into a
 * wrapping label. Yes/no questions go through another helper that returns true only for YES. The
 * password change builds a three-field form. Titles, headers and question texts come from
 * localized resources looked up for this class, and each method blocks until its window is closed.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * Діалоги JavaFX для обслуговування сертифікатів. Методи викликаються в потоці JavaFX.
 */
public class FxMaintenanceDialog implements IMaintenanceDialog {

    /**
     * Owner passed to every window created here, so each window is tied to this stage and shown
     * over it.
     */
    private final Stage owner;

    public FxMaintenanceDialog(Stage aOwner) {
        this.owner = aOwner;
    }

    /**
     * Looks up localized text by key in the resources tied to this class; every window shares the
     * "title" key.
     */
    private String getString(String aKey) {
        return ResourceHelper.getInstance().getLocalizedString(getClass(), aKey);
    }

    private void showMessage(Alert.AlertType aType, String aHeaderText, List<String> aContentMessages) {
        Alert alert = new Alert(aType);
        alert.initOwner(owner);
        alert.setTitle(getString("title"));
        alert.setHeaderText(aHeaderText);
        // The lines are joined with line breaks into one wrapping label, so long text is not cut
        // off at the dialog's width; an empty list gives an empty label.
        Label content = new Label(String.join("\n", aContentMessages));
        content.setWrapText(true);
        alert.getDialogPane().setContent(content);
        alert.showAndWait();
    }

    private boolean ask(String aQuestion) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", ButtonType.YES, ButtonType.NO);
        alert.initOwner(owner);
        alert.setTitle(getString("title"));
        alert.setHeaderText(null);
        Label content = new Label(aQuestion);
        content.setWrapText(true);
        alert.getDialogPane().setContent(content);
        // Closing the window without pressing a button gives an empty result, which counts as a
        // refusal just as NO does.
        return alert.showAndWait().filter(ButtonType.YES::equals).isPresent();
    }

    @Override
    public void warning(String aHeaderText, List<String> aContentMessages) {
        showMessage(Alert.AlertType.WARNING, aHeaderText, aContentMessages);
    }

    @Override
    public void information(String aHeaderText, List<String> aContentMessages) {
        showMessage(Alert.AlertType.INFORMATION, aHeaderText, aContentMessages);
    }

    @Override
    public Optional<Pair<String, String>> changePassword() {
        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(getString("title"));
        dialog.setHeaderText(getString("changePasswordHeader"));

        PasswordField oldPassword = new PasswordField();
        PasswordField newPassword = new PasswordField();
        PasswordField newPasswordAgain = new PasswordField();

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label(getString("oldPasswordLbl")), oldPassword);
        grid.addRow(1, new Label(getString("newPasswordLbl")), newPassword);
        grid.addRow(2, new Label(getString("newPasswordAgainLbl")), newPasswordAgain);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // OK is available only when the new password is entered twice alike.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
                newPassword.textProperty().isEmpty()
                        .or(newPassword.textProperty().isNotEqualTo(newPasswordAgain.textProperty())));

        // OK yields the pair (old password, new password); Cancel yields null, which showAndWait
        // turns into an empty Optional. The repeated field is only compared and is never returned.
        dialog.setResultConverter(button -> button == ButtonType.OK
                ? new Pair<>(oldPassword.getText(), newPassword.getText())
                : null);

        return dialog.showAndWait();
    }

    @Override
    public boolean changeStartKeys() {
        return ask(getString("changeStartKeysQuestion"));
    }

    @Override
    public boolean sendRequestForChangeStartKeysAgain() {
        return ask(getString("sendRequestForChangeStartKeysAgainQuestion"));
    }

    @Override
    public boolean changeActiveKeys(int aDaysBeforeKeyExpired) {
        // The localized question is used as a format pattern, with the day count as its only
        // argument.
        return ask(String.format(getString("changeActiveKeysQuestion"), aDaysBeforeKeyExpired));
    }

    @Override
    public boolean sendRequestForChangeActiveKeysAgain() {
        return ask(getString("sendRequestForChangeActiveKeysAgainQuestion"));
    }
}
