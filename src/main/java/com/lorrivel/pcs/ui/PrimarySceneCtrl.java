/*
 * Controller for the main window; its initialize method wires up the whole desktop UI. It loads
 * the log, operating, help and key-generation scenes from classpath FXML. It puts the operating
 * and log scenes into the skeleton pane, then starts the task manager and the REST web service. It
 * registers callbacks on the PCS model for token approval, key generation, advanced certificate
 * maintenance and container choice. Each callback posts its UI work to the FX thread as a
 * FutureTask and blocks on get until the user answers. Locale changes go through ResourceHelper,
 * whose listener re-localizes every sub-controller and then this one.
 */
package com.lorrivel.pcs.ui;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.pcs.ws.RestWebService;
import com.lorrivel.x509.rest.common.certmaintenance.AdvancedCertificateMaintainer;
import com.lorrivel.x509.rest.common.certmaintenance.FxMaintenanceDialog;
import com.lorrivel.x509.rest.common.certmaintenance.ICertificateMaintainer;
import com.lorrivel.x509.rest.common.certmaintenance.ProxyCertificationRequestTransport;
import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Pair;
import javafx.util.StringConverter;

/**
 * PCS master window.
 *
 */
public class PrimarySceneCtrl extends GeneralCtrl {

  /**
   * The preferences key to store the most recently picked folder with a certificate container.
   */
  private static final String LAST_PICKED_CONTAINER_CERTIFICATE_FOLDER = "pcs.lastPickedContainerFolder";

  /**
   * Set in initScenes from the key-generation FXML loader; it is public and static, so it is
   * reachable without an instance of this controller.
   */
  public static KeyGenerationCtrl keyGenerationCtrl;
  
  /**
   * Loaded in initScenes and placed in the centre of the skeleton pane by tuneStage.
   */
  private Node operatingScene; 
  /**
   * Loaded only so that its #topContentVbox node can become the body of the help dialog; the scene
   * itself is never shown.
   */
  private Node helpScene; 
  /**
   * Placed at the bottom of the skeleton pane by tuneStage.
   */
  private Node logScene;
  private OperationSceneCtrl operationCtrl;
  /**
   * Built lazily by onShowHelp; localizationRoutine drops it when hidden, so the next open
   * rebuilds it with a title in the current language.
   */
  private Dialog helpDlg;
  /**
   * Cached after the first lookup because setting it as dialog content moves it out of helpScene,
   * so a second lookup there would not find it.
   */
  private Node helpContent;
  
  @FXML
  private BorderPane sceletonPane;
  @FXML
  private Label applicationTitleLbl;
  @FXML
  private Label aboutLbl;  

  @FXML ComboBox<Language> languageCb;
  
  @Override
  @FXML
  protected final void initialize() {
    super.initialize();
    
    // Shows each language through its localized name, keyed by its code, for example "uk";
    // converting typed text back into a Language is unsupported and throws.
    languageCb.setConverter(new StringConverter<Language>() {
      
      @Override
      public String toString(Language object) {
        return object == null? "":getLocalizatedString(object.toString());
      }
      
      @Override
      public Language fromString(String string) {
        throw new UnsupportedOperationException();
      }
    });

    // Selecting a language sets the locale to its code with country "UA", for example ENG gives
    // en_UA; the null check skips events that fire while no item is selected, as when
    // localizationRoutine clears the items.
    languageCb.addEventHandler(ActionEvent.ACTION, e -> {
      if (languageCb.getSelectionModel().getSelectedItem() == null) {
        return;
      }
      ResourceHelper.getInstance()
          .setLocale(new Locale(languageCb.getSelectionModel().getSelectedItem().toString(), "UA"));
    });

    // initScenes must run first, because tuneStage uses operationCtrl and the scene nodes that
    // initScenes assigns.
    initScenes();
    tuneStage();
    
    final IPcsModel m = (IPcsModel) ServiceManager.getModel();
    
    m.setEmptyDedicatedCryptoContextFlag(true);
    ServiceManager.getTaskManager().start();
    // A false result only shows a warning; the HTTPS port from the model is formatted into the
    // message and initialization still completes.
    boolean res = RestWebService.getInstance().start();
    if (!res) {
      final Alert alert = new Alert(Alert.AlertType.WARNING );
      alert.initOwner(primaryStage);
      alert.setTitle(UiHelper.getApplicationTitle());
      alert.setHeaderText(getLocalizatedString("cantRunWebService"));
      final Label contentText = new Label(String.format(getLocalizatedString("networkPortBusy"), m.getHttpsPort()));
      contentText.setWrapText(true);
      alert.getDialogPane().setContent(contentText);
      alert.showAndWait();
    }
  }
  
  @Override
  public final void localizationRoutine() {
    // Runs on every locale change: it refreshes the labels and title and refills the combo box
    // with all Language values.
    applicationTitleLbl.setText(getLocalizatedString("applicationTitleLbl"));
    aboutLbl.setText(getLocalizatedString("aboutLbl"));
    primaryStage.setTitle(UiHelper.getApplicationTitle());
    languageCb.getItems().clear();
    for (Language l: Language.values()) {
      languageCb.getItems().add(l);
    }
    Locale locale=ResourceHelper.getInstance().getLocale();
    // Selects the entry whose code equals the locale's language; a language with no entry leaves
    // the current selection unchanged.
    Language lang=Language.getItemByString(locale.getLanguage());
    if (lang != null) {
      languageCb.setValue(lang);
    }
    // A dialog that is showing is kept so it is not lost while open; only a hidden one is
    // discarded.
    if (helpDlg != null && !helpDlg.isShowing()) {
      helpDlg = null;
    }
  }
  
  /**
   * Asks the user to approve access with the given token.
   * 
   * @param aTokenDescription the access token description
   * @return true if the user approved the access
   */
  public boolean approveAccessToken(final IAccessTokenDescription aTokenDescription) {
    // Called on the FX thread through the FutureTask that initScenes posts; the caller waits on
    // the result.
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.initOwner(primaryStage);
    alert.initStyle(StageStyle.DECORATED);
    alert.setTitle(UiHelper.getApplicationTitle());
    alert.setHeaderText(aTokenDescription.getGeneralDescription());
    // Without an extended description it shows a fixed 550-wide label; otherwise it sizes the
    // dialog to the token's preferred width and height and shows the text read-only between two
    // labels.
    if (Util.isEmptyOrNull(aTokenDescription.getExtendedDescription())) {
        alert.getDialogPane().setPrefWidth(550);
        Label contentText = new Label(getLocalizatedString("personalKeyPermission"));
        contentText.setWrapText(true);
        alert.getDialogPane().setContent(contentText);
      } else {
        alert.getDialogPane().setPrefWidth(aTokenDescription.getPrefViewWidth());
        alert.getDialogPane().setPrefHeight(aTokenDescription.getPrefViewHeight());
        alert.getDialogPane().setMinWidth(aTokenDescription.getPrefViewWidth());
        alert.getDialogPane().setMinHeight(aTokenDescription.getPrefViewHeight());
        VBox vbox = new VBox(7);
        TextArea content = new TextArea(aTokenDescription.getExtendedDescription());
        content.setEditable(false);
        content.setStyle("-fx-text-fill: #888888; -fx-font-family: 'sans-serif'; -fx-font-size: 10pt;");
        content.setEditable(false);
        content.setWrapText(true);
        content.setMinHeight(50);
        Label contentLabel = new Label(getLocalizatedString("infoAboutSignedData"));
        Label contentFooterLabel = new Label(getLocalizatedString("personalKeyPermission"));
        contentFooterLabel.setMinHeight(50);
        contentFooterLabel.setFont(Font.font("System", 12));
        contentFooterLabel.setWrapText(true);
        vbox.getChildren().addAll( contentLabel, content, contentFooterLabel);
        alert.getDialogPane().setContent(vbox);
    }
    ButtonType buttonTypeCancel = new ButtonType(getLocalizatedString("cancelLbl"), ButtonBar.ButtonData.CANCEL_CLOSE);
    alert.getButtonTypes().setAll(ButtonType.OK, buttonTypeCancel);
    ButtonBar buttonBar = (ButtonBar)alert.getDialogPane().lookup(".button-bar");
    // An empty button order lays the buttons out in the order they were added, OK then Cancel,
    // instead of the platform's order.
    buttonBar.setButtonOrder("");
    try {
      // Restores the window and briefly sets always-on-top to bring it in front of other windows
      // without leaving it pinned there.
      primaryStage.setIconified(false);
      primaryStage.setAlwaysOnTop(true);
      primaryStage.toFront();
      primaryStage.setAlwaysOnTop(false);
      Optional<ButtonType> result = alert.showAndWait();
      // Any button other than OK, Cancel included, counts as a refusal.
      if (result.get() != ButtonType.OK){
        return false;
      } else {
        return true;
      }
    } finally {
      // Whatever the answer, and even if showing the dialog throws, the main window goes back to
      // minimized.
      primaryStage.setAlwaysOnTop(false);
      primaryStage.setIconified(true);
    }
  }  

  /**
   * Opens a non-modal About dialog that reuses the content of the help scene; a second call while
   * it is showing returns without opening another.
   */
  @FXML
  private void onShowHelp() {
    if (helpDlg == null) {
      helpDlg = new Dialog();
      helpDlg.setTitle(getLocalizatedString("aboutLbl"));
      helpDlg.initOwner(primaryStage);
      helpDlg.getDialogPane().getStylesheets().clear();
      helpDlg.initModality(Modality.NONE);    
      if (helpContent == null) {
        helpContent = helpScene.lookup("#topContentVbox");
      }
      helpDlg.getDialogPane().setContent(helpContent);
      ButtonType buttonTypeOK = ButtonType.OK;
      helpDlg.getDialogPane().getButtonTypes().setAll(buttonTypeOK);
    }
    if (helpDlg.isShowing()) {
      return;
    }
    helpDlg.showAndWait();
  }

  /**
   * The operating scene is refreshed before it is attached to the centre of the pane.
   */
  private void tuneStage() {
    operationCtrl.updateScene();
    sceletonPane.setCenter(operatingScene);
    sceletonPane.setBottom(logScene);
  }
  
  /**
   * Whats should be done before the GUI is closed.
   * 
   * @param aEvent the window event 
   */
  void preCloseApplication(final WindowEvent aEvent) {
    // Confirms exit before closing; choosing Complete shuts everything down, and any other answer
    // consumes the window event so the window stays open.
    final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.initOwner(primaryStage);
    alert.initStyle(StageStyle.DECORATED);
    alert.setTitle(UiHelper.getApplicationTitle());
    alert.setHeaderText(getLocalizatedString("appExitAlertMsg1"));
    Label contentText = new Label(getLocalizatedString("appExitAlertMsg2")); 
    contentText.setWrapText(true);
    alert.getDialogPane().setContent(contentText);
    ButtonType buttonTypeComplete = new ButtonType(getLocalizatedString("completeLbl"));
    ButtonType buttonTypeCancel = new ButtonType(getLocalizatedString("cancelLbl"), ButtonBar.ButtonData.CANCEL_CLOSE);
    alert.getButtonTypes().setAll(buttonTypeComplete, buttonTypeCancel);
    ButtonBar buttonBar = (ButtonBar)alert.getDialogPane().lookup(".button-bar");
    // As in approveAccessToken, buttons keep their insertion order.
    buttonBar.setButtonOrder("");
    alert.showAndWait().ifPresent(response -> {
        if (response == buttonTypeComplete) {
            exitApplication();
        } else {
          aEvent.consume();
        }
    });
  }

  /**
   * initialize starts the task manager before the web service, and here they stop in the opposite
   * order before the model; System.exit then ends the JVM even if other threads are still running.
   */
  private void exitApplication() {
    RestWebService.getInstance().stop();
    ServiceManager.getTaskManager().stop();
    ServiceManager.getModel().stop();
    Platform.exit();
    System.exit(0);
  }

  /**
   * Each failure to load FXML is rethrown unchecked, which aborts initialize.
   */
  private void initScenes() {
    FXMLLoader logSceneLoader = new FXMLLoader();
    final IPcsModel m = (IPcsModel) ServiceManager.getModel();
    logSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/log-scene.fxml"));
    try {
      logScene = (Node) logSceneLoader.load();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    LogSceneCtrl logCtrl = (LogSceneCtrl) logSceneLoader.getController();
    
    FXMLLoader operationSceneLoader = new FXMLLoader();
    operationSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/operating-scene.fxml"));
    try {
      operatingScene = (Node) operationSceneLoader.load();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    operationCtrl = (OperationSceneCtrl) operationSceneLoader.getController();
    
    // The operating scene's clear-log action is routed to the log controller, because the two
    // scenes know nothing of each other.
    operationCtrl.setActionHandler(OperationSceneCtrl.ActionId.CLEAR_SERVICE_LOG.getId(), () -> logCtrl.clearServiceLog());
      
    
    FXMLLoader helpSceneLoader = new FXMLLoader();
    helpSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/help-scene.fxml"));
    try {
      helpScene = (Node) helpSceneLoader.load();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }      
    // Kept only so that the locale listener at the end of this method can re-localize it.
    HelpSceneCtrl helpSceneCtrl = (HelpSceneCtrl)helpSceneLoader.getController();
    
    FXMLLoader keyGenerationSceneLoader = new FXMLLoader();
    keyGenerationSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/keygeneration-scene.fxml"));
    try {
      // The root node of the key-generation scene is not kept; only its controller is used.
      keyGenerationSceneLoader.load();
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }      
    keyGenerationCtrl = (KeyGenerationCtrl) keyGenerationSceneLoader.getController();
    // Blocks the calling thread until the user answers on the FX thread; interruption or any
    // exception from the dialog is logged and treated as a refusal.
    m.registerAccessTokenApprover(tokendescription -> {
      final FutureTask<Boolean> f = new FutureTask<>(() -> approveAccessToken(tokendescription));
      Platform.runLater(f);
      try {
        return f.get();
      } catch (Exception e) {
        LoggerHelper.getLogger().error(e.getMessage());
        return false;
      }
    });
    // Returns whatever keyGenerationCtrl.getContainerPathAndPassword yields, or an empty Optional
    // if the task fails; the window is re-minimized in either case.
    m.registerKeysGenerationRequester(data -> {
        final FutureTask<Optional<Pair<String, String>>> f 
              = new FutureTask<>(() -> {
                try {
                  primaryStage.setIconified(false);
                  primaryStage.setAlwaysOnTop(true);
                  primaryStage.toFront();
                  primaryStage.setAlwaysOnTop(false);
                  return keyGenerationCtrl.getContainerPathAndPassword();
                } finally {
                  primaryStage.setAlwaysOnTop(false);
                  primaryStage.setIconified(true);
                }
              });
        Platform.runLater(f);
        Optional<Pair<String, String>> result = Optional.empty();
        try {
          result = f.get();
        } catch (Exception e) {
          LoggerHelper.getLogger().error(e.getMessage());        
        }
        return result;
    });
    // Hides and re-shows the window before raising it, then runs maintenance; the Boolean result
    // is only waited for and then discarded, and errors are only logged.
    m.registerAdvancedCertMaintenancePerformer(data -> {
      final FutureTask<Boolean> f 
                = new FutureTask<>(() -> {
                try {
                  primaryStage.hide();
                  primaryStage.setIconified(false);
                  primaryStage.show();  
                  primaryStage.setAlwaysOnTop(true);
                  primaryStage.toFront();
                  primaryStage.setAlwaysOnTop(false);
                  return performAdvancedCertMaintenance(data.caConfigId,
                                                          data.keyStorePath, data.keyStorePassword, data.proxyUrl);
                } finally {
                  primaryStage.setAlwaysOnTop(false);
                  primaryStage.setIconified(true);
                } 
        });
      Platform.runLater(f);
      try {
        f.get();
      } catch (Exception e) {
        LoggerHelper.getLogger().error(e.getMessage());          
      }
    });
    // Returns the absolute path of the chosen container, or an empty Optional when the user
    // cancels or the task fails.
    m.registerKeyContainerChooser(() -> {
      final FutureTask<Optional<String>> f 
                = new FutureTask<>(() -> {
                try {
                  primaryStage.show();   
                  primaryStage.setAlwaysOnTop(true);
                  primaryStage.toFront();
                  primaryStage.setAlwaysOnTop(false);
                  return getFilePath();
                } finally {
                  primaryStage.setAlwaysOnTop(false);
                  primaryStage.setIconified(true); 
                }
              });
      Optional<String> result = Optional.empty();
      Platform.runLater(f);
      try {
        result = f.get();
      } catch (Exception e) {
        LoggerHelper.getLogger().error(e.getMessage());
      }
      return result;
    });
    // The SJWSA model asks for the window to pop up, and for the program to end once its service
    // uptime has passed without a request.
    if (m instanceof ISjwsaModel) {
      m.addStateChangeListener(ISjwsaModel.POPUP_UI, e -> Platform.runLater(() -> {
        primaryStage.setIconified(false);
        primaryStage.show();
        primaryStage.setAlwaysOnTop(true);
        primaryStage.toFront();
        primaryStage.setAlwaysOnTop(false);
      }));
      // exitApplication is called directly on the thread that fires the event, not through
      // Platform.runLater.
      m.addStateChangeListener(IModel.SERVICE_UPTIME_EXPIRED_PROP, e -> exitApplication());
    }
    // On a locale change, the sub-controllers are re-localized first and this controller last, all
    // on the FX thread.
    ResourceHelper.getInstance().addLocaleChangeListener(e -> Platform.runLater(() -> {
      logCtrl.localizationRoutine();
      operationCtrl.localizationRoutine();
      helpSceneCtrl.localizationRoutine();
      keyGenerationCtrl.localizationRoutine();
      localizationRoutine();
    }));
  }
  
  private Boolean performAdvancedCertMaintenance(final String aCaConfigId, final String aKeyStorePath, 
                                                  final String aKeyStorePassword, final URL aProxyUrl) {
    // Builds crypto options for the given CA configuration and opens a context on the key store
    // with the given password; try-with-resources closes the context however maintenance ends.
    IPcsModel m = (IPcsModel) ServiceManager.getModel();
    final Properties config = m.getOptionsForX509CryptoContext(aCaConfigId);
    final ICryptoContextFactory<CCX509Context> ccf = X509CryptoContextFactory.createInstance(config, aKeyStorePath, aKeyStorePassword);
    try (CCX509Context cc = ccf.createContext().getBaseInstance()) {
      ICertificateMaintainer cm = new AdvancedCertificateMaintainer(cc,
                                                                    new FxMaintenanceDialog(primaryStage),
                                                                    new ProxyCertificationRequestTransport(aProxyUrl));

      // Maintains the signature key first and the key-agreement key second, each with the flag
      // false; if the first call throws, the second never runs.
      cm.performMaintenance(KeyType.SIGNATURE, false);
      cm.performMaintenance(KeyType.KEY_AGREEMENT, false);
      return Boolean.TRUE;
    } catch (Exception e) {
      final Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.initOwner(primaryStage);
      alert.setTitle(UiHelper.getApplicationTitle());
      alert.setHeaderText(getLocalizatedString("cantCreateCryptoContext"));
      Label contentText = new Label();
      contentText.setWrapText(true);
      // A message made only of lowercase letters and . , ; ! gets the generic network text:
      // "timeout" matches, but "Connection refused" does not because of its capital and space, so
      // it is shown as is.
      if (e instanceof MalformedURLException || 
          (e.getMessage() != null && e.getMessage().matches("[a-z\\.,;!]+"))) {
        contentText.setText(getLocalizatedString("undefinedNetworkError"));
      } else {
        // Only unrecognized errors get a stack trace, and their own message is shown, or an empty
        // text when the message is null.
        e.printStackTrace();
        contentText.setText(e.getMessage()==null? "":e.getMessage());
      }
      alert.getDialogPane().setContent(contentText);
      alert.showAndWait();
      return Boolean.FALSE;  
    }
  }
  
  /**
   * Returns the file path.
   * 
   * @return the file path.
   */
  private Optional<String> getFilePath()  {
    // Opens a chooser for key containers in the last folder used, with the extensions listed in
    // both upper and lower case.
    final FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(getLocalizatedString("openContainer"));
    fileChooser.setInitialDirectory(getInitialCertContainerDirectory());
    fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter(getLocalizatedString("fileContainers"), "*.nctx", "*.NCTX",
              "*.dat", "*.DAT", "*.pfx", "*.PFX", "*.p12", "*.P12", "*.jks", "*.JKS",
              "*.zs2", "*.ZS2"),
          new FileChooser.ExtensionFilter(getLocalizatedString("allFiles"), "*.*"));
    final Optional<File> file = Optional.ofNullable(fileChooser.showOpenDialog(primaryStage));
    file.ifPresent(f -> {
      final Preferences pref = ((IPcsModel) ServiceManager.getModel()).getUserPreferencesNode();
      String folder = f.getParent();
      // getParent is null for a path with no parent part; the stored folder is then left
      // unchanged.
      if (folder != null) {      
        pref.put(LAST_PICKED_CONTAINER_CERTIFICATE_FOLDER, folder);
      }
    });
    return file.map(File::getAbsolutePath);
  }

  /*
   * Returns container folder to start the GUI file dialog from.
   */
  private File getInitialCertContainerDirectory() {
    // Falls back to the user's home when nothing is stored or the stored folder is no longer a
    // directory, for example after it was deleted.
    final Preferences pref = ((IPcsModel) ServiceManager.getModel()).getUserPreferencesNode();
    final String dir = pref.get(LAST_PICKED_CONTAINER_CERTIFICATE_FOLDER, "");
    if (!Util.isEmptyOrNull(dir) && Files.isDirectory(Paths.get(dir))) {
      return new File(dir);
    } else {
      return new File(System.getProperty("user.home"));
    }
  }
  
  
  
  
  /**
   * Each constant's text is both the key for its localized display name and the language code used
   * to build the locale.
   */
  @SuppressWarnings("javadoc")
  enum Language {
    UKR(1, "uk"), ENG(3, "en");

    private final int id;
    private final String text;
    
    Language(final int aId, final String aCaption) {
      id = aId;
      text = aCaption;
    }
    
    public String toString() {
      return text;
    }
    
    public int getId() {
      return id;      
    }
    
    /**
     * Matches the code exactly and case-sensitively, so "uk" finds UKR and "UK" finds nothing; it
     * returns null when no constant matches, and the argument must not be null because equals is
     * called on it.
     */
    public static Language getItemByString(String aString) {
      for (Language l: values()) {
        if (aString.equals(l.toString())) {
          return l;
        }
      }
      return null;
    }    
  }
}
