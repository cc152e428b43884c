/*
 * Starts the desktop window. main configures logging and the shared model, checks for a second
 * running instance and probes the optional key-generation proxy, records both results in static
 * flags, then hands control to JavaFX through launch. The start callback reads those flags to warn
 * or quit, loads the primary scene from FXML, and sizes, titles and shows the stage. Other
 * controllers reach host services through appInstance and the owner window through the stage given
 * to GeneralCtrl, so main must run before start, and start before getHostService.
 */
package com.lorrivel.pcs.ui;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.task.TaskManagerService;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.channels.ServerSocketChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.LogManager;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class App extends Application {

    /**
     * Fixed loopback port whose binding serves as the single-instance lock; the port is also shown
     * in the warning text.
     */
    private static final int MULTIPLY_INSTANCE_PREVENT_SOCKET = 40002;

	private Stage primaryStage;
    private PrimarySceneCtrl primaryCtrl;
    /**
     * Set by main when the lock port is already bound; start reads it, shows a warning and exits.
     */
    private static boolean multiplyInstanceFlag = false;
    /**
     * Result of the reachability probe in main; start reads it only when a proxy URL is
     * configured.
     */
    private static boolean keyGenerationProxyIsAvailable = false;

    /**
     * Assigned at the top of start so static callers can reach the running Application; it is null
     * until then.
     */
    private static App appInstance = null;
    
    /**
     * @param model the model the window runs with: its caller's variant of the program
     */
    public static void main(final IModel model, final String[] args) {

        // Marks TS_CREATE_OPT and TS_VERIFY_OPT as denied for this window before the model starts.
        Set<EApplicationFeature> deniedOptions = new HashSet<>();
        deniedOptions.add(EApplicationFeature.TS_CREATE_OPT);
        deniedOptions.add(EApplicationFeature.TS_VERIFY_OPT);
        model.setDeniedApplicationFeatures(deniedOptions);

    	reloadLoggingConfig();
    	// The model is registered with ServiceManager here, and start later fetches it back from
    	// there.
    	ServiceManager.setModel(model);
    	ServiceManager.setTaskManager(TaskManagerService.getInstance());
    	model.setCommandLineProperties(args);
    	model.start();
        // Holding this local port open marks a running instance; a bind failure means another one is active.
        try {
            ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.bind(new InetSocketAddress("localhost", MULTIPLY_INSTANCE_PREVENT_SOCKET));
            serverSocketChannel.configureBlocking(false);
        } catch (SocketException aException) {
            // A SocketException is taken to mean the port is in use; the decision waits for start
            // so the warning can appear in a JavaFX dialog.
            multiplyInstanceFlag = true;
        } catch (IOException aException) {
            // Any other I/O failure ends the process with status 1 before the UI starts.
            aException.printStackTrace();
            System.exit(1);
        }

        // Runs only when a proxy URL is configured; it opens and closes a TCP connection with a
        // 3000 ms timeout and sends no data.
        model.getKeyGenerationProxy().ifPresent(proxy -> {
            try (Socket socket = new Socket()) {
                URL url = model.getKeyGenerationProxy().get();
                // With no explicit port, getPort returns -1 and the default is used, e.g. an https
                // URL with no port is tried on 443.
                socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 3000);
                keyGenerationProxyIsAvailable = true;
            } catch (Exception e) {
                keyGenerationProxyIsAvailable = false;
            }
        });

        String cipherCompanyId = model.getCipherCompanyId();
        // The id must match a CipherCompanyId constant name exactly; otherwise valueOf throws
        // IllegalArgumentException and main stops before launch.
        if (cipherCompanyId != null)
            HelpSceneCtrl.setCipherCompanyId(CipherCompanyId.valueOf(cipherCompanyId));

        // launch calls start on the JavaFX thread and returns only after the application exits.
        launch(args);
    }

    @Override
    public void start(final Stage aPrimaryStage) throws IOException {
        appInstance = this;

        // A second instance shows a blocking warning with the port number, then terminates, so
        // nothing below runs.
        if (multiplyInstanceFlag) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(primaryStage);
            alert.setTitle(UiHelper.getApplicationTitle());
            alert.setHeaderText(ResourceHelper.getInstance().getLocalizedString(App.class, "cantRunApplication"));
            Label contentText = new Label(String.format(ResourceHelper.getInstance().getLocalizedString(App.class, "networkPortBusy"), MULTIPLY_INSTANCE_PREVENT_SOCKET));
            contentText.setWrapText(true);
            alert.getDialogPane().setContent(contentText);
            alert.showAndWait();
            Platform.exit();
            System.exit(0);
        }

        IModel model = ServiceManager.getModel();
        // An unreachable proxy only produces a warning and a log entry; startup continues.
        if (model.getKeyGenerationProxy().isPresent() && !keyGenerationProxyIsAvailable) {
            String message = ResourceHelper.getInstance().getLocalizedString(App.class, "keyGenerationProxyIsUnavailable");
            UiHelper.showAlert(primaryStage, message, Alert.AlertType.WARNING);
            LoggerHelper.getLogger().warn(message);
        }

        // The stage is published before the FXML is loaded, so controllers created by the loader
        // already have their owner window.
        GeneralCtrl.setPrimaryStage(aPrimaryStage);
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(this.getClass().getClassLoader().getResource("ui-fx-ctrl/primary-scene.fxml"));
        Parent root = loader.load();
        primaryCtrl = loader.getController();
        
        Image appIcon = new Image(this.getClass().getClassLoader().getResourceAsStream("app-icon.png"));
        aPrimaryStage.getIcons().add(appIcon);
        aPrimaryStage.setTitle(UiHelper.getApplicationTitle());
        aPrimaryStage.setScene(new Scene(root, 600, 415));
        aPrimaryStage.show();

        // The minimum size is taken from the size actually laid out after show, and resizing is
        // then disabled.
        aPrimaryStage.setMinWidth(aPrimaryStage.getWidth());
        aPrimaryStage.setMinHeight(aPrimaryStage.getHeight());
        aPrimaryStage.setResizable(false);
        // Close requests go first to the primary scene's controller, which receives the event.
        aPrimaryStage.setOnCloseRequest((WindowEvent event) -> primaryCtrl.preCloseApplication(event));

        primaryStage = aPrimaryStage;

		LoggerHelper.getLogger().info(CCX509Context.get_version());
		NTPChecker.check(model, primaryStage);
    }

    /**
     * Valid only after start has run; before that, appInstance is null and this throws
     * NullPointerException.
     */
    public static HostServices getHostService() {
        return appInstance.getHostServices();
    }

    /**
     * Loads /logging.properties from the classpath into java.util.logging; any failure is printed
     * and ignored, so the previous configuration stays in effect.
     */
    private static void reloadLoggingConfig() {
        try (InputStream stream = App.class.getResourceAsStream("/logging.properties")) {
            LogManager.getLogManager().readConfiguration(stream);
        } catch (Exception aException) {
            aException.printStackTrace();
        }
    }
}
