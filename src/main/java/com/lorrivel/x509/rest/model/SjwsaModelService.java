/*
 * Extends the model singleton with an inactivity shutdown timer and delayed UI signals, all
 * delivered as property change events from a one-thread scheduler. Each overridden ticket,
 * access-token and crypto-context operation restarts the countdown before delegating, so
 * serviceUptimeExpiredProp fires only after a full uptime period without such calls. The uptime in
 * seconds lives in the inherited settings under serviceUptime and is normalised by
 * setServiceUptime before each store. startUsingPersonalKeys, terminateUsingPersonalKeys and
 * popupUi each schedule one event a second later and ignore repeat requests while one is pending.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class SjwsaModelService extends PcsModelService implements ISjwsaModel {
   
    private static class InstanceHolder {
        static final SjwsaModelService INSTANCE = new SjwsaModelService();
    }
    
    private static final Integer SERVICE_UPTIME_DEFAULT = 900;
    
    /**
     * A single worker thread runs every scheduled event, so two events never fire concurrently.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * shutdownFuture is cancelled and replaced on each restart; the other three futures are only
     * checked with isDone to drop duplicate requests.
     */
    private ScheduledFuture<?> shutdownFuture;
    private ScheduledFuture<?> terminateUsingPersonalKeysFuture;
    private ScheduledFuture<?> startUsingPersonalKeysFuture;
    private ScheduledFuture<?> popupUiFeature;
    
    public static SjwsaModelService getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private SjwsaModelService() {
        super();
    }

    @Override
    protected void applyConfigFileProperties() {
        
        super.applyConfigFileProperties();
        
        // A missing property arrives as an empty string, which fails to parse and becomes the
        // 900-second default; the value is then clamped, written back and the timer restarted.
        setServiceUptime(settings.getProperty("serviceUptime", ""));

    }
    
    /**
     * Takes into account any REST API activity to shutdown server according to 
     * service uptime settings.
     */
    @Override
    public void saveTicket(ITicket aTicket) {
        
        updateUptimeTimeout();        
        super.saveTicket(aTicket);
    }

    /**
     * Takes into account any REST API activity to shutdown server according to 
     * service uptime settings.
     */    
    @Override
    public ITicket getTicket(String aUuid) {
        
        updateUptimeTimeout();
        return super.getTicket(aUuid);
    }

    /**
     * Takes into account any REST API activity to shutdown server according to 
     * service uptime settings.
     */    
    @Override
    public ITicket deleteTicket(String aUuid) {
        
        updateUptimeTimeout();        
        return super.deleteTicket(aUuid);
    }

    /**
     * Takes into account any REST API activity to shutdown server according to 
     * service uptime settings.
     */    
    @Override
    public String createAccessToken(int aLimit, IAccessTokenDescription aAccessTokenDescription) {
        
        updateUptimeTimeout();        
        return super.createAccessToken(aLimit, aAccessTokenDescription);
    }

    /**
     * Takes into account any REST API activity to shutdown server according to 
     * service uptime settings.
     */    
    @Override
    public IAccessToken getAccessToken(String aUuid) {
        
        updateUptimeTimeout();        
        return super.getAccessToken(aUuid);
    }

    /**
     * Takes into account any REST API activity to shutdown server according to 
     * service uptime settings.
     */    
    @Override
    public ICryptoContextFactory getCryptoContextFactory() {

        updateUptimeTimeout();        
        return super.getCryptoContextFactory();
    }    

    /**
     * Takes into account any REST API activity to shutdown server according to 
     * service uptime settings.
     */        
    @Override
    public void registerAccessTokenApprover(Predicate<IAccessTokenDescription> aApprover) {
        
        updateUptimeTimeout();        
        super.registerAccessTokenApprover(aApprover);
    }

    @Override
    public synchronized void setServiceUptime(String aServiceUptime) {
        
        // Any text that is not a plain integer, including null, falls back to 900.
        int result = SERVICE_UPTIME_DEFAULT;
        try {
            result = Integer.parseInt(aServiceUptime);
        } catch (NumberFormatException ignored) {
        }
        
        setServiceUptime(result);
    }
    
    @Override
    public int getServiceUptime() {
        
        // Reads back what setServiceUptime stored; a missing or unparsable property also yields
        // 900.
        String uptimeProperty = settings.getProperty("serviceUptime", SERVICE_UPTIME_DEFAULT.toString());
        int result = SERVICE_UPTIME_DEFAULT;
        
        try {
            result = Integer.parseInt(uptimeProperty);
        } catch (NumberFormatException ignored) {
        }
        
        return result;
    }

    @Override
    public synchronized void setServiceUptime(int aServiceUptime) {
        
        // Clamping: 5000 becomes 3600, and 10 and -5 both become 30, while 0 is kept because it
        // switches the shutdown timer off.
        if (aServiceUptime > 3600) {
            aServiceUptime = 3600;
        }
        
        if (aServiceUptime < 30 && aServiceUptime != 0) {
            aServiceUptime = 30;
        }
        
        settings.setProperty("serviceUptime", Integer.toString(aServiceUptime));
        updateUptimeTimeout();
    }   
    
    @Override
    public synchronized void updateUptimeTimeout() {
        
        // Cancelling first keeps at most one shutdown timer pending; the old one is dropped even
        // when the method then returns without scheduling another.
        if (shutdownFuture != null) {
            shutdownFuture.cancel(true);
        }
        
        // While isEmptyDedicatedCryptoContextFlag reports true, no shutdown is scheduled.
        if (isEmptyDedicatedCryptoContextFlag()) {
            return;
        }        
        
        if (getServiceUptime() == 0) {
            return;
        }
        
        // The value goes from false to true, so PropertyChangeSupport always delivers the event to
        // listeners. With the default of 900, it fires fifteen minutes after the last restart.
        shutdownFuture = scheduler.schedule(() -> {
            propertyChangeSupport.firePropertyChange("serviceUptimeExpiredProp", false, true);
        }, getServiceUptime(), TimeUnit.SECONDS);        
    }

    @Override
    public synchronized void startUsingPersonalKeys() {
        
        // A request made while the previous one is still waiting is dropped, so rapid repeated
        // calls produce one event a second later.
        if (startUsingPersonalKeysFuture != null && !startUsingPersonalKeysFuture.isDone()) {
            return;
        }
        
        startUsingPersonalKeysFuture = scheduler.schedule(() -> {
            propertyChangeSupport.firePropertyChange("startUsingPersonalKeysProp", false, true);
        }, 1, TimeUnit.SECONDS);
    }
    
    @Override
    public synchronized void terminateUsingPersonalKeys() {
        
        if (terminateUsingPersonalKeysFuture != null && !terminateUsingPersonalKeysFuture.isDone()) {
            return;
        }

        // Unlike the start path, termination is also skipped while
        // isEmptyDedicatedCryptoContextFlag reports true.
        if (isEmptyDedicatedCryptoContextFlag()) {
            return;
        }
        
        terminateUsingPersonalKeysFuture = scheduler.schedule(() -> {
            propertyChangeSupport.firePropertyChange("terminateUsingPersonalKeysProp", false, true);
        }, 1, TimeUnit.SECONDS);
    }    

    @Override
    public void popupUi() {
        
        // This uses the same one-pending-request rule as the personal-key signals; the event is
        // named popupUi, without the Prop suffix.
        if (popupUiFeature != null && !popupUiFeature.isDone()) {
            return;
        }
        
        popupUiFeature = scheduler.schedule(() -> {
            propertyChangeSupport.firePropertyChange("popupUi", false, true);
        }, 1, TimeUnit.SECONDS);        
    }
}
