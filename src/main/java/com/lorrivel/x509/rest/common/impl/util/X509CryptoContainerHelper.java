package com.lorrivel.x509.rest.common.impl.util;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaAddress;
import ua.lorrivel.scm.ScmMediaEnumerator;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

public class X509CryptoContainerHelper {

    static final String SCM_PASSIVE_PREFIX = "#. ";
    static final String SCM_ACTIVE_PREFIX =  "@. ";
    static final String JAR_RESOURCE_PREFIX = "jar. ";  //Этот ресурс, по сути, является файлом, но он расположен в JAR архиве (ресурсы).

    /**
     * Plain static field shared by all callers; it is read only when an active-mode container is
     * opened.
     */
    public static  void setClosePkcs11SessionBeforeTheNewOne(boolean aFlag) {closePkcs11SessionBeforeTheNewOne = aFlag;}

    /**
     * Scans every available medium for one whose prefixed slot name equals aMediaName; returns
     * null when none match, and any one of them when several do.
     */
    private static ScmMediaAddress mediaAddressForTokenName(String aMediaName, boolean isActiveMode) throws ScmException {
        Collection<? extends ScmMediaAddress> scmMediaAddresses = ScmMediaEnumerator.getAllAvailable();
        ScmMediaAddress scmMediaAddress = scmMediaAddresses
                .stream()
                .filter(
                        a-> (aMediaName.equals(getTokenNameForSlot(a.getSlotId().get_name(), isActiveMode)))
                    )
                .findAny().orElse(null);
        return scmMediaAddress;
    }

    public static String getTokenNameForSlot(String aSlotName, boolean isActiveMode) { return (isActiveMode ? SCM_ACTIVE_PREFIX : SCM_PASSIVE_PREFIX) + aSlotName; }
    /**
     * The file case is the fallback: any non-null name matching none of the other four prefixes.
     */
    private static boolean isFileContainer(String slotName) { return  slotName != null && !(isPkcs11ContainerActive(slotName) || isPkcs11ContainerPassive(slotName) || isJarResourceFileContainer(slotName) || isHttpResourceFileContainer(slotName)); }
    private static boolean isPkcs11ContainerPassive(String slotName) { return  slotName != null && slotName.startsWith(SCM_PASSIVE_PREFIX); }
    private static boolean isPkcs11ContainerActive(String slotName) {return  slotName != null && slotName.startsWith(SCM_ACTIVE_PREFIX); }
    private static boolean isJarResourceFileContainer(String slotName) {return  slotName != null && slotName.startsWith(JAR_RESOURCE_PREFIX); }
    private static boolean isHttpResourceFileContainer(String slotName) {return  slotName != null && (slotName.startsWith("http://") || slotName.startsWith("https://")); }

    private static CCX509FileContainerIO getFileContainer(String keyContainerPath) {
        return new CCX509FileContainerIO(keyContainerPath);
    }

    /**
     * The PIN becomes a String for the passive media object; a name with no matching slot raises
     * CCX509Exception carrying the name.
     */
    private static CCX509SecureMediaIO getPkcs11ContainerPassive(String keyContainerPath, char[] pinCode) throws ScmException, CCX509Exception {
        ScmMediaAddress scmMediaAddress = mediaAddressForTokenName(keyContainerPath, false);
        if (scmMediaAddress == null) {
            throw new CCX509Exception(keyContainerPath);
        }
        return new CCX509SecureMediaIO(scmMediaAddress.getProvider(), scmMediaAddress.getSlotId(), new String(pinCode));
    }
    private static CCX509SecureMediaIO getPkcs11ContainerActive(String keyContainerPath, char[] pinCode) throws ScmException, CCX509Exception {

        ScmMediaAddress scmMediaAddress = mediaAddressForTokenName(keyContainerPath, true);
        if (scmMediaAddress == null) {
            throw new CCX509Exception(keyContainerPath);
        }

        // A short-lived session logs in only to get the provider and slot, is closed by
        // try-with-resources, and then all sessions on that slot are closed before the working
        // session opens. If login throws, the exception propagates and no working session is
        // created.
        if(closePkcs11SessionBeforeTheNewOne) { //Закрываем сначала все pkcs11 сессии открытые в этом токене

            ScmProvider scmProvider = null;
            ScmSlotId scmSlotId = null;
            try (
                    CCX509ActiveMediaIO ccx509ActiveMediaIO = new CCX509ActiveMediaIO(scmMediaAddress.getProvider(), scmMediaAddress.getSlotId(), pinCode, true)
            ){
                ccx509ActiveMediaIO.login();
                scmProvider = ccx509ActiveMediaIO.get_provider();
                scmSlotId   = ccx509ActiveMediaIO.get_slot_id();
            }

            if ((scmProvider != null) && (scmSlotId != null) ) {
                scmProvider.closeAllSessions(scmSlotId);
            }

        }  //Теперь делаем уже новую и рабочую pkcs11 сессию

        return new CCX509ActiveMediaIO(scmMediaAddress.getProvider(), scmMediaAddress.getSlotId(), pinCode, true);
    }

    private static ByteArrayContainerIO getJarResourceFileContainer(String keyContainerPath) throws IOException {

        // Strips the prefix, so "jar. keys/a.dat" loads "keys/a.dat" through this class's class
        // loader.
        keyContainerPath= keyContainerPath.startsWith(JAR_RESOURCE_PREFIX) ? keyContainerPath.substring(JAR_RESOURCE_PREFIX.length()) : keyContainerPath;

        return new ByteArrayContainerIO( X509CryptoContainerHelper.class.getClassLoader().getResourceAsStream(keyContainerPath));
    }

    /**
     * Waits at most 10 s to connect and 30 s per read; the stream is closed when the
     * ByteArrayContainerIO constructor returns.
     */
    private static ByteArrayContainerIO getHttpResourceFileContainer(String keyContainerPath) throws IOException {

        final URL url = new URL(keyContainerPath);
        final URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(30000);
        try (InputStream is = urlConnection.getInputStream()) {
            return new ByteArrayContainerIO(is);
        }
    }



    /**
     * Lists every available slot as a prefixed token name for the chosen mode, or an empty array
     * when none are present.
     */
    public static String[] getConnectedTokenList(boolean isActiveMode) {
        Collection<? extends ScmMediaAddress> scmMediaAddresses =ScmMediaEnumerator.getAllAvailable();

        if(scmMediaAddresses.isEmpty()) {
            return new String[0];
        }else{
            String[] connectedTokenList = scmMediaAddresses.stream()
                                                           .map( a -> getTokenNameForSlot(a.getSlotId().get_name(), isActiveMode))
                                                           .toArray( String[]::new );

            return connectedTokenList;
        }

    }



    /**
     * Each entry is the unprefixed slot name, a colon and the medium's serial, so slot "S1" with
     * serial "123" gives "S1:123".
     */
    public static String[] getConnectedTokenSerialList() {

        Collection<? extends ScmMediaAddress> scmMediaAddresses  =ScmMediaEnumerator.getAllAvailable();

        if(scmMediaAddresses.isEmpty()) {
            return new String[0];
        }else{
            String[] connectedTokenSerialList = scmMediaAddresses.stream()
                                                                 .map( a -> a.getSlotId().get_name() + ":" + a.getMediaInfo().get_serial_number() )
                                                                 .toArray( String[]::new );

            return connectedTokenSerialList;

        }
    }

    private static boolean closePkcs11SessionBeforeTheNewOne = false;

    public static CCX509KeyContainerIO getKeyContainerIO(String keyContainerPath, char[] pinCode) throws ScmException, CCX509Exception, IOException {

        // Only an empty path together with an empty PIN means no container; a null path or PIN
        // throws NullPointerException here.
        if(keyContainerPath.isEmpty() && pinCode.length == 0 ) {return  null; }

        // The file check excludes every other prefix, so the order of the checks below does not
        // change the result; an empty path with a non-empty PIN is treated as a file path.
        if(isFileContainer(keyContainerPath))               {return getFileContainer(keyContainerPath);}
        if(isPkcs11ContainerPassive(keyContainerPath))      {return getPkcs11ContainerPassive(keyContainerPath, pinCode);}
        if(isPkcs11ContainerActive(keyContainerPath))       {return getPkcs11ContainerActive(keyContainerPath, pinCode);}
        if(isJarResourceFileContainer(keyContainerPath))    {return getJarResourceFileContainer(keyContainerPath);}
        if(isHttpResourceFileContainer(keyContainerPath))   {return getHttpResourceFileContainer(keyContainerPath);}


        throw new CCX509Exception(keyContainerPath);
    }


}
