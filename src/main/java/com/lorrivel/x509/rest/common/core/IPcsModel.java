package com.lorrivel.x509.rest.common.core;

import java.net.URL;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.util.Pair;

/**
 * In addition to {@link IModel} this interface contains API access methods for
 * key container chooser and keys generation method (the methods present callback functions
 * which are required by some operations with keys).
 *
 */
public interface IPcsModel extends IModel
{

    /**
     * Empty marker type passed to the keys generation requester.
     */
    public static class IKeysGenerationData {}

    /**
     * Immutable parameter bundle handed to the advanced maintenance performer.
     */
    public static class AdvancedMaintainerData
    {
        /**
         * The fields are public and final and are set only in the constructor.
         */
        public final String caConfigId;
        public final String keyStorePath;
        public final String keyStorePassword;
        public final URL proxyUrl;
        
        public AdvancedMaintainerData(String caConfigId, String keyStorePath, String keyStorePassword, URL proxyUrl)
        {
            this.caConfigId = caConfigId;
            this.keyStorePath = keyStorePath;
            this.keyStorePassword = keyStorePassword;
            this.proxyUrl = proxyUrl;
        }

    }

    /**
     * The requester returns an empty Optional when no key pair was produced, or a pair of two
     * strings when one was.
     */
    void registerKeysGenerationRequester(final Function<IKeysGenerationData, Optional<Pair<String, String>>> aKeysGenerationRequester);
    
    Function<IKeysGenerationData, Optional<Pair<String, String>>> getKeysGenerationRequester();

    /**
     * Registers the callback that performs advanced certificate maintenance with the given data.
     */
    void registerAdvancedCertMaintenancePerformer(final Consumer<AdvancedMaintainerData> aAdvancedMaintainer);

    Consumer<AdvancedMaintainerData> getAdvancedCertMaintenancePerformer();

    /**
     * The chooser returns an empty Optional when no container was chosen.
     */
    void registerKeyContainerChooser(final Supplier<Optional<String>> aKeyContainerChooser);
    
    Supplier<Optional<String>> getKeyContainerChooser();

}
