package com.lorrivel.pcs.ui;

import java.time.LocalDate;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class HelpSceneCtrl extends GeneralCtrl {

	private static CipherCompanyId cipherCompanyId = CipherCompanyId.CIPHER_PRO;

    @FXML
    Label bankTitleLbl;
    @FXML
    Label version;

    @FXML
    Label applicationTitleLbl;
    @FXML
    Label copyrightLbl;
    @FXML
    Label descriptionLbl;
    
	@FXML
    @Override
	protected final void initialize() {
        super.initialize();

    	// A null version becomes an empty string.
    	version.setText(Optional.ofNullable(UiHelper.getApplicationVersion()).orElse(""));
	}

	@Override
	public void localizationRoutine() {

		int currentYear = LocalDate.now().getYear();
		
		if (cipherCompanyId != null && cipherCompanyId.equals(CipherCompanyId.CIPHER_IT))
			copyrightLbl.setText(String.format(getLocalizatedString("copyrightLblCipherIT"), currentYear));
		else
			copyrightLbl.setText(String.format(getLocalizatedString("copyrightLblCipherPro"), currentYear));

		applicationTitleLbl.setText(getLocalizatedString("applicationTitleLbl"));
		descriptionLbl.setText(getLocalizatedString("descriptionLbl"));
		bankTitleLbl.setText(getLocalizatedString("gpuTitleLbl"));
	}
	
	@FXML
	private void onCipherLink() {
		App.getHostService().showDocument("https://vendor.example");
	}

	@FXML
	private void onGpuLink() {
		App.getHostService().showDocument("https://ca.customer.example");
	}

    public static void setCipherCompanyId(CipherCompanyId cipherCompanyId) {
        HelpSceneCtrl.cipherCompanyId = cipherCompanyId;
    }
}
