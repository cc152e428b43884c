/*
 * Process-wide model singleton holding three callbacks registered by other components: one that
 * turns key-generation data into an optional pair of strings, one that performs advanced
 * certificate maintenance, and one that chooses a key container. Each slot is an AtomicReference,
 * so a registration from any thread replaces the previous one and is visible to later getters.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.IPcsModel;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.util.Pair;

public class PcsModelService extends ModelService implements IPcsModel {

    /**
     * The holder defers creating the instance until getInstance is first called, relying on class
     * initialisation for thread safety.
     */
    private static class InstanceHolder {
        static final PcsModelService INSTANCE = new PcsModelService();
    }
    
    private final AtomicReference<Function<IKeysGenerationData, Optional<Pair<String, String>>>> 
            keysGenerationRequester = new AtomicReference<>();
    private final AtomicReference<Consumer<AdvancedMaintainerData>> 
            advancedCertMaintenancePerformer = new AtomicReference<>();
    private final AtomicReference<Supplier<Optional<String>>> keyContainerChooser = new AtomicReference<>();
        
    public static PcsModelService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Protected so SjwsaModelService can extend it; that subclass keeps its own separate
     * singleton.
     */
    protected PcsModelService() {
        // enable library debugging
        CCX509Context.enableDebug(true);
    }

    @Override
    public void registerKeysGenerationRequester(Function<IKeysGenerationData, Optional<Pair<String, String>>> aRequester) {
        
        keysGenerationRequester.set(aRequester);
    }

    @Override
    public Function<IKeysGenerationData, Optional<Pair<String, String>>> getKeysGenerationRequester() {
        
        // With nothing registered, a stub returning Optional.empty() is handed out, so callers can
        // apply it without a null check; the other two getters return null instead.
        return keysGenerationRequester.get() == null ? d -> Optional.empty() : keysGenerationRequester.get();
    }

    @Override
    public void registerAdvancedCertMaintenancePerformer(Consumer<AdvancedMaintainerData> aPerformer) {
        
        advancedCertMaintenancePerformer.set(aPerformer);
    }
    

    @Override
    public Consumer<AdvancedMaintainerData> getAdvancedCertMaintenancePerformer() {
        
        return advancedCertMaintenancePerformer.get();
    }

    @Override
    public void registerKeyContainerChooser(Supplier<Optional<String>> aChooser) {
        
        keyContainerChooser.set(aChooser);        
    }

    @Override
    public Supplier<Optional<String>> getKeyContainerChooser() {
        
        return keyContainerChooser.get();
    }
}
