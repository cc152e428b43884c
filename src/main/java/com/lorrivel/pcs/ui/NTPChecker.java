/*
 * Checks the local clock against an NTP server and warns when the two differ by more than a limit
 * in milliseconds. The public check reads the limit and server from the model: a server with no
 * limit gets a 1000 ms default, a limit with no server only logs a warning, and neither configured
 * does nothing. The private check queries the server over UDP, logs success at info level, or logs
 * a warning and shows an alert with both times. Every failure, including a missing offset, is
 * caught and logged as an error.
 */
package com.lorrivel.pcs.ui;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NTPChecker {
    private static final Long DEFAULT_NTP_OFFSET_LIMIT = 1000L;
    private static final String DATE_PATTERN =
        "yyyy-MM-dd'T'HH:mm:ss VV";

    public static void check(IModel model, Stage primaryStage) {
        Long ntpOffsetLimitMillis = model.getNtpOffsetLimitMillis();
        String ntpServer = model.getNtpServer();
        // The default limit applies only when a server is configured, so a model with neither
        // value skips the check entirely.
        if (ntpOffsetLimitMillis == null && ntpServer != null) {
            ntpOffsetLimitMillis = DEFAULT_NTP_OFFSET_LIMIT;
        }

        if (ntpOffsetLimitMillis != null) {
            if (ntpServer == null) {
                String message = ResourceHelper.getInstance().getLocalizedString(
                NTPChecker.class,
                "ntpServerNotAvailableLog");
                LoggerHelper.getLogger().warn(message);
            }
            else {
                // The boxed limit is unboxed here; it cannot be null at this point because of the
                // outer test.
                check(ntpOffsetLimitMillis, ntpServer, primaryStage);
            }
        }

    }

    private static void check(long offsetLimit, String ntpServer, Stage primaryStage) {
        NTPUDPClient client = new NTPUDPClient();
        try {
            // Bounds how long the call waits for a reply, so an unreachable server ends in a
            // logged error after about ten seconds.
            client.setDefaultTimeout(Duration.ofSeconds(10));
            InetAddress hostAddr = InetAddress.getByName(ntpServer);
            TimeInfo timeInfo = client.getTime(hostAddr);
            // Derives offset and delay from the reply's timestamps; the offset read next comes
            // from this step.
            timeInfo.computeDetails();
            Long offset = timeInfo.getOffset();
            if (offset == null) {
                if (timeInfo.getComments() != null && !timeInfo.getComments().isEmpty()) {
                    throw new RuntimeException("Неможливо підрахувати NTP offset " +
                        "через помилки: " + String.join(", ", timeInfo.getComments()));
                }
                else {
                    throw new RuntimeException("Неможливо підрахувати NTP offset");
                }
            }
            // The bound is symmetric: with a limit of 1000, offsets of 1500 or -1500 fail, while
            // exactly 1000 or -1000 passes.
            if (offset > offsetLimit || offset < -offsetLimit) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
                ZonedDateTime currentTime = ZonedDateTime.ofInstant(
                        Instant.now(), ZoneId.systemDefault());
                String formattedCurrentTime = currentTime.format(formatter);

                // The NTP time shown is the server's transmit timestamp, formatted in the system
                // zone like the local time.
                long ntpTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
                ZonedDateTime zonedDateNtpTime = Instant.ofEpochMilli(ntpTime)
                        .atZone(ZoneId.systemDefault());
                String formattedNtpTime = zonedDateNtpTime.format(formatter);
                String message = String.format(ResourceHelper.getInstance().getLocalizedString(
                                App.class,
                "ntpCheckFailed"),
                    formattedCurrentTime,
                    formattedNtpTime);
                LoggerHelper.getLogger().warn(message);
                UiHelper.showAlert(primaryStage, message, Alert.AlertType.WARNING);
            }
            else {
                String message = ResourceHelper.getInstance().getLocalizedString(
                NTPChecker.class,
                "successfulNtpCheckLog");
                LoggerHelper.getLogger().info(message);
            }
        }
        catch (Exception e) {
            LoggerHelper.getLogger().error("Помилка при підключенні до NTP "
            + "сервера " + ntpServer + ":", e);
        }
        finally {
            // Runs on both success and failure, so the UDP client is always released.
            client.close();
        }
    }

}
