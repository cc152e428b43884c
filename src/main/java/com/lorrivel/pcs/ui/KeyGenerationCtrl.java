/*
 * Collects a new key container's path and password through a modal dialog.
 * getContainerPathAndPassword wraps the FXML-loaded topContainer in a Dialog whose OK button is
 * filtered by isInputValid, so the dialog stays open until every field passes. On OK it returns
 * the path and the first password, otherwise an empty result, and it clears all three fields
 * either way. The path button picks a .pfx file to save or a connected token, depending on the
 * selected ContainerType, and the eye icon toggles masking on both password fields through their
 * custom skins. currentContainerType mirrors the combo selection and survives refills of the combo
 * during localization.
 */
package com.lorrivel.pcs.ui;

import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.Pair;
import javafx.util.StringConverter;

public class KeyGenerationCtrl extends GeneralCtrl {

	@FXML
	Node topContainer;
	
	@FXML
	private Label containerPathLbl;

	@FXML
	private Label containerTypeLbl;

	@FXML
	private Label containerPasswordLbl;

	@FXML
	private Label containerPasswordAgainLbl;

	@FXML
	private TextField containerPath;

	@FXML
	private Button containerPathBtn;

	@FXML
	private ComboBox<ContainerType> containerType;

	@FXML
	private PasswordField containerPassword;

	@FXML
	private PasswordField containerPasswordAgain;

	@FXML
	private ImageView passwordEye;

	@FXML
	private ImageView passwordAgainEye;

	@FXML
	public Label passwordRestrictionEightSymbolLbl;

	@FXML
	public Label centerTitleLbl;
	
	private Dialog<Pair<String, String>> mainDlg;

    private Button dialogCancelBtn;

	private ContainerType currentContainerType;

	private ObservableList<String> tokenPaths = FXCollections.observableArrayList();
	
	private PasswordFieldSkin passwordFieldSkin;

	private PasswordFieldSkin passwordFieldSkinAgain;
	
	@Override
	@FXML
	protected void initialize() {
		super.initialize();

		// The combo shows localized captions: each enum's toString is a resource key, and if the
		// lookup throws, the raw key is shown; converting text back to a type is unsupported.
		containerType.setConverter(new StringConverter<ContainerType>() {
			
            @Override
            public String toString(final ContainerType aObject) {
            	try {
            		return getLocalizatedString(aObject.toString());
				} catch (Exception e) {
					return aObject.toString();
				}
            }
            @Override
            public ContainerType fromString(final String aString) {
                throw new UnsupportedOperationException();
            }
        });

		// Null selections, which can occur while the items are cleared and refilled, are ignored,
		// so currentContainerType keeps the last real choice.
		containerType.addEventHandler(ActionEvent.ACTION, (event) -> {
		    if (containerType.getSelectionModel().getSelectedItem() == null) {
			    return;
		    }
			currentContainerType = containerType.getSelectionModel().getSelectedItem();
		});

		// Set after super.initialize, whose localizationRoutine filled the items while this field
		// was still null, so the default selection is applied here.
		currentContainerType = ContainerType.PKCS11A;
		containerType.setValue(currentContainerType);
		
		// The skins are kept in fields because the eye handlers switch their covert flag.
		passwordFieldSkin = new PasswordFieldSkin(containerPassword);
		containerPassword.setSkin(passwordFieldSkin);

		passwordFieldSkinAgain = new PasswordFieldSkin(containerPasswordAgain);
		containerPasswordAgain.setSkin(passwordFieldSkinAgain);
	}
	
	@Override
	public void localizationRoutine() {
		containerPathLbl.setText(getLocalizatedString("containerPathLbl"));
		containerTypeLbl.setText(getLocalizatedString("containerTypeLbl"));
		containerPasswordLbl.setText(getLocalizatedString("containerPasswordLbl"));
		containerPasswordAgainLbl.setText(getLocalizatedString("containerPasswordAgain"));
		passwordRestrictionEightSymbolLbl.setText(getLocalizatedString("passwordEightSymbolsAndMore"));
		centerTitleLbl.setText(getLocalizatedString("keyGenerationDialogTitle"));
		
		// The cancel button exists only after getContainerPathAndPassword has built the dialog, so
		// it is relabeled only from then on.
		if (dialogCancelBtn != null) {
			dialogCancelBtn.setText(getLocalizatedString("cancelLbl"));
		}
		
		// The items are rebuilt from all enum values and the saved selection is put back.
		containerType.getItems().clear();
		for (ContainerType ct : ContainerType.values()) {
			containerType.getItems().add(ct);
		}
		containerType.setValue(currentContainerType);
	}

	/**
	 * Collects every failed rule instead of stopping at the first, then shows all of them, one per
	 * line, in a single warning; it returns true only when no rule failed. Example: an empty path
	 * plus a 5-character password that matches its repeat gives two messages, one for the empty
	 * path and one for the length.
	 */
	private boolean isInputValid() {
		final int PASSWORD_LENGTH = 8;
		List<String> errorItem = new ArrayList<>();

		if (containerPath.getText() == null || containerPath.getText().isEmpty()) {
			errorItem.add(getLocalizatedString("emptyContainerPath"));
		}

		// An empty password fails both this length rule and the empty check below, giving two
		// messages.
		if (containerPassword.getText().length() < PASSWORD_LENGTH)
			errorItem.add(String.format(getLocalizatedString("wrongPasswordLength"), String.valueOf(PASSWORD_LENGTH)));

		if (Util.isEmptyOrNull(containerPassword.getText())) {
			errorItem.add(getLocalizatedString("emptyPassword"));
		}
		// Also fails when the repeat field is empty, even if the first field is empty too.
		if (Util.isEmptyOrNull(containerPasswordAgain.getText())
				|| !containerPasswordAgain.getText().equals(containerPassword.getText())) {
			errorItem.add(getLocalizatedString("passwordsNotEquals"));
		}
		if (errorItem.size() == 0) {
			return true;
		}

		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.initOwner(primaryStage);
		alert.setTitle(UiHelper.getApplicationTitle());
		alert.setHeaderText(getLocalizatedString("someFailedFields"));
		alert.setContentText(errorItem.stream().collect(Collectors.joining("\n")));
		alert.showAndWait();
		
		return false;
	}
	
	public Optional<Pair<String, String>> getContainerPathAndPassword() {
		// A new Dialog is built on every call, reusing the same topContainer node as its content.
		mainDlg = new Dialog<>();
		mainDlg.setTitle(getLocalizatedString("newKeyContainerParameter"));
		mainDlg.setResizable(false);
		mainDlg.initOwner(primaryStage);
		mainDlg.initModality(Modality.APPLICATION_MODAL);
		mainDlg.getDialogPane().setContent(topContainer);
		ButtonType buttonTypeCancel = new ButtonType(getLocalizatedString("cancelLbl"), ButtonBar.ButtonData.CANCEL_CLOSE);
		mainDlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, buttonTypeCancel);
		// Kept so localizationRoutine can relabel the cancel button.
		dialogCancelBtn = (Button) mainDlg.getDialogPane().lookupButton(buttonTypeCancel);
		
		// When validation fails, the filter consumes the OK click, which keeps the dialog open
		// with the input intact.
		mainDlg.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
		    if (!isInputValid()) {
		    	event.consume();
		    }
		});
		
		// Cancel or closing the window yields null, which showAndWait turns into an empty
		// Optional.
		mainDlg.setResultConverter(dialogButton -> {
		    if (dialogButton == ButtonType.OK) {
		        return new Pair<>(containerPath.getText(), containerPassword.getText());
		    }
		    return null;
		});
		
		// An empty button order keeps OK and Cancel in the order they were added instead of the
		// platform's arrangement.
		ButtonBar buttonBar = (ButtonBar) mainDlg.getDialogPane().lookup(".button-bar");
		buttonBar.setButtonOrder("");

		Optional<Pair<String, String>> result = mainDlg.showAndWait();
		
		// The fields are cleared after the dialog closes, whatever the outcome, so the next call
		// starts blank.
		containerPath.setText("");
		containerPassword.setText("");
		containerPasswordAgain.setText("");
		
		return result;
	}
	
	private Optional<String> getFilePath() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(getLocalizatedString("newContainer"));
		// The chooser opens in the user's home directory and offers only *.pfx files.
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home", "")));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(getLocalizatedString("fileContainers"), "*.pfx"));
		
		// A cancelled chooser returns null, which becomes an empty Optional and leaves the path
		// field unchanged.
		Optional<File> file = Optional.ofNullable(fileChooser.showSaveDialog(primaryStage));
		
		return file.map(File::getAbsolutePath);
	}
	
	private Optional<String> getTokenPath() {
		// The dialog is built around the shared tokenPaths list, which is then refilled with the
		// currently connected tokens, so each call shows a fresh list.
		Dialog<String> tokenPathDlg = UiHelper.getTokenPathDialog(primaryStage, tokenPaths);
		tokenPaths.clear();
		
		// The selected type picks the token query: PKCS11A passes true and PKCS11P passes false.
		boolean isActivePKCS11Mode = containerType.getSelectionModel().getSelectedItem().equals(ContainerType.PKCS11A);
		tokenPaths.addAll(X509CryptoContainerHelper.getConnectedTokenList(isActivePKCS11Mode));
		
		return tokenPathDlg.showAndWait();
	}
	
	@FXML
	private void onContainerPathChooser() {

		Optional<String> resultPath = Optional.empty();
		
		// FILE opens a save chooser, and both PKCS11 types open the token picker; when nothing is
		// chosen, the field keeps its text.
		switch (currentContainerType) {
		case FILE:
			resultPath = getFilePath();
			break;
		case PKCS11A:
		case PKCS11P:
			resultPath = getTokenPath();
			break;
		default:
			break;
		}
		
		resultPath.ifPresent(path -> containerPath.setText(path));
	}
	
	@FXML
	private void onPasswordEyeEnter() {
		
		// While the pointer is over the eye, both fields are unmasked and the icon is fully
		// opaque; each field's text is written back so it is displayed under the new flag.
		passwordFieldSkin.setCovertFlag(false);
		
		containerPassword.setText(containerPassword.getText());
		containerPassword.positionCaret(containerPassword.getCaretPosition());
		
		passwordEye.setOpacity(1.0);

		passwordFieldSkinAgain.setCovertFlag(false);

		containerPasswordAgain.setText(containerPasswordAgain.getText());
		containerPasswordAgain.positionCaret(containerPasswordAgain.getCaretPosition());
	}

	@FXML
	private void onPasswordEyeExit() {
		// Leaving the eye restores masking on both fields and dims the icon to half opacity.
		passwordFieldSkin.setCovertFlag(true);
		
		containerPassword.setText(containerPassword.getText());
		containerPassword.positionCaret(containerPassword.getCaretPosition());
		
		passwordEye.setOpacity(0.5D);

		passwordFieldSkinAgain.setCovertFlag(true);

		containerPasswordAgain.setText(containerPasswordAgain.getText());
		containerPasswordAgain.positionCaret(containerPasswordAgain.getCaretPosition());
	}

	
}
