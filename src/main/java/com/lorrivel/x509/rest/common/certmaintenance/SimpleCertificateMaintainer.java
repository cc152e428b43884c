/*
 * Checks that a CCX509Context holds a usable, non-temporary active certificate of a key type, and
 * raises informational alerts about it. performMaintenance first refreshes the context's keys. It
 * then returns false or throws when the certificate is absent, and throws when it is temporary or
 * when the signature key needs generation now. Only after that, and only if an alert sink was
 * given, does it report how many days remain before signature keys need regenerating and whether a
 * certification request is already stored. All messages come from localized resources keyed by
 * this class.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Arrays;
import java.util.Collections;

/**
 * @see ICertificateMaintainer
 */
public class SimpleCertificateMaintainer implements ICertificateMaintainer
{
    private final CCX509Context context;

    private final IMaintenanceAlert alerts;
    
    /**
     * Look-ahead window, in days, for the expiry warning; it is 14 unless the three-argument
     * constructor sets it.
     */
    private int daysToShowKeyGenerationRequest = 14;
    
    public SimpleCertificateMaintainer(CCX509Context aContext)
    {
        // With no alert sink, maintenance only validates and never sends information messages.
        this(aContext, null);
    }
    
    public SimpleCertificateMaintainer(CCX509Context aContext, IMaintenanceAlert aMaintenanceAlert)
    {
        this.context = aContext;
        this.alerts = aMaintenanceAlert;
    }
    
    public SimpleCertificateMaintainer(CCX509Context context, IMaintenanceAlert alerts, int daysToShowKeyGenerationRequest)
    {
        this.context = context;
        this.alerts = alerts;
        this.daysToShowKeyGenerationRequest = daysToShowKeyGenerationRequest;
    }
    
    @Override
    public boolean performMaintenance(final KeyType aKeyType, final boolean aIsStrictRequired)
    {
        // Runs before any certificate lookup on the context, so every check below follows it.
        this.context.actualizeNewKeys();
        
        // check state of used certificate keys
        final CCX509CertificateInfo ci = this.context.getActiveCertificateInfo(aKeyType);
        
        // No localized text is looked up for key types other than SIGNATURE and KEY_AGREEMENT.
        String lMessage = "";
        if (ci == null)
        {
            // active certificate of the requested key type is absent
            switch (aKeyType)
            {
                case SIGNATURE:
                    lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "missingSignatureKey");
                    break;
                case KEY_AGREEMENT:
                    lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "missingKeyAgreementKey");
                    break;
                default:
                    break;
            }
            // Strict callers get an exception; other callers get false, and no alerts are sent.
            if (aIsStrictRequired)
                throw new IllegalStateException(lMessage);
            else
                return false;
        }
        if (ci.isTemporary())
            throw new IllegalStateException(ResourceHelper.getInstance().getLocalizedString(this.getClass(), "certificateIsStartAndChange"));
        // Checks the signature key with a zero-day horizon, whatever key type was requested; a key
        // that needs generation today is treated as expired.
        if (this.context.isKeyGenerationRequired(KeyType.SIGNATURE, 0))
            throw new IllegalStateException(ResourceHelper.getInstance().getLocalizedString(this.getClass(), "certificateExpired"));
    
        // it is here if context stays in a valid state
        
        // now alerts
        if (this.alerts != null)
        {
            if (this.context.isKeyGenerationRequired(KeyType.SIGNATURE, this.daysToShowKeyGenerationRequest))
            {
                // inform that certificate will expire soon - in N / this.daysToShowKeyGenerationRequest / days
                int daysBeforeSignatureExpired = this.daysToShowKeyGenerationRequest;
                // Counts down while generation stays required. The postfix decrement runs only
                // after the check holds, so the loop stops on the first count that no longer needs
                // generation, and the increment restores the smallest count that does. Example:
                // required from 14 down to 5 but not at 4 stops at 4, and 5 is reported. If it
                // stays required down to 0, the value ends back at 0.
                while (this.context.isKeyGenerationRequired(KeyType.SIGNATURE, daysBeforeSignatureExpired) &&
                       daysBeforeSignatureExpired-- > 0);
                daysBeforeSignatureExpired++;
                
                // The same day count fills both the headline message and the single advice line.
                this.alerts.information(
                        String.format(ResourceHelper.getInstance().getLocalizedString(this.getClass(), "lessDaysBefore"),
                                daysBeforeSignatureExpired),
                        Arrays.asList(
                                String.format(ResourceHelper.getInstance().getLocalizedString(this.getClass(), "contactCaToGetNewKeys"),
                                        daysBeforeSignatureExpired)
                                ));
            }
            
            // Unlike the expiry check, this looks at the requested key type.
            if (context.getCertificationRequest(aKeyType) != null)
            {
                // a certification request is already stored in the key container
                this.alerts.information(
                    ResourceHelper.getInstance().getLocalizedString(this.getClass(), "requestAlreadyInKeyContainer"),
                    Collections.singletonList(ResourceHelper.getInstance().getLocalizedString(this.getClass(), "contactCaAdminForDetail")));
            }
        }
        
        // Reached only with an active, non-temporary certificate whose signature key does not need
        // generation today.
        return true;
    }
    
    /**
     * Signature check in strict mode, so a missing signature certificate throws instead of
     * returning false.
     */
    @Override
    public boolean performMaintenance()
    {
        // execute maintenance for signature certificate
        return performMaintenance(KeyType.SIGNATURE, true);
    }
        
    /**
     * Always reports that the container password was not changed.
     */
    @Override
    public boolean isContainerPasswordChanged()
    {
        return false;
    }

}
