package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Фабрика провайдерів доступу до носія
 */
public class AscmProviderFactory
{
    /**
     * Клас містить лише статичні методи
     */
    private AscmProviderFactory(){}

    /**
     * Виконує вхід на носій, виводить у журнал налагодження відомості про носій
     * і створює провайдер доступу до нього
     * @param cryptoConfig конфігурація крипто бібліотеки
     * @param io об'єкт ініціалізованого криптотокена
     * @return провайдер доступу до носія
     * @throws CCX509KeyContainerException помилка роботи з ключовим контейнером
     * @throws CCX509InvalidPasswordException невірний пін-код
     */
    public static AscmProvider getInstance(CryptoConfig cryptoConfig, CCX509ActiveMediaIO io)
            throws CCX509KeyContainerException, CCX509InvalidPasswordException {
        String methodName = "AscmProviderFactory.getInstance: ";
        DebugHelper.println(methodName + "detecting media provider...");
        // login() runs before any token queries, so the media cache built by the provider can see
        // private objects. A wrong PIN ends this method with CCX509InvalidPasswordException.
        ScmPKCS11Session session = io.get_session();
        io.login();

        DebugHelper.println(methodName + "MediaType: " + session.get_media_type());
        // Media information is used only for logging. If reading it fails, the failure is logged
        // and provider creation still goes ahead.
        try {
            ScmMediaInfo mediaInfo = session.get_provider().get_media_info(session.getSlotId());
            DebugHelper.println(methodName + "Manufacturer: " + mediaInfo.get_manufacturer());
            DebugHelper.println(methodName + "Model: " + mediaInfo.get_model());
            DebugHelper.println(methodName + "Serial: " + mediaInfo.get_serial_number());
            DebugHelper.println(methodName + "Label: " + mediaInfo.get_label());
            long flags = mediaInfo.get_flags();

            // %#x prints the flags in hex with a 0x prefix; for example, flags 1037 print as
            // 0x40d.
            DebugHelper.println(String.format("%sFlags: %#x (%s)",
                    methodName, flags,  ScmMediaInfo.getTokenInfoFlagsText(flags)));

            DebugHelper.println(methodName + "Free private memory: "
                    + mediaInfo.get_free_private_memory());
            DebugHelper.println(methodName + "Free public memory: "
                    + mediaInfo.get_free_public_memory());
        }
        catch (ScmException e)
        {
            DebugHelper.println(methodName + "error retrieving media information: "
                    + e.getLocalizedMessage());
            DebugHelper.println(e);
        }

        // Every media type gets the generic provider; the third argument is always null here.
        return new AscmGenericProvider(cryptoConfig, io, null);
    }
}
