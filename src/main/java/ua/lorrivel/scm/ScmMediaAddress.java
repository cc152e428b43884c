/*
 * Immutable triple naming one medium: the provider that found it, its slot id and the media info
 * read from that slot. The media enumerator builds these. Every address built in one
 * getAvailableMedia call shares the same provider instance.
 */
package ua.lorrivel.scm;

public class ScmMediaAddress {
    private final ScmPKCS11Provider provider;
    private final ScmSlotId slotId;
    private final ScmMediaInfo mediaInfo;


    /**
     * Package-private, so addresses are created only by code in this package, such as the media
     * enumerator.
     */
    ScmMediaAddress(ScmPKCS11Provider provider, ScmSlotId slotId, ScmMediaInfo mediaInfo) {
        this.provider = provider;
        this.slotId = slotId;
        this.mediaInfo = mediaInfo;
    }


    /**
     * Returns the same object as getPKCS11Provider, but typed as the interface for callers outside
     * the package.
     */
    public ScmProvider getProvider() {
        return provider;
    }

    ScmPKCS11Provider getPKCS11Provider() {
        return provider;
    }


    public ScmSlotId getSlotId() {
        return slotId;
    }


    public ScmMediaInfo getMediaInfo() {
        return mediaInfo;
    }


    @Override
    public String toString() {
        // Formats as provider@slot:manufacturer:model:label, using the toString of the provider
        // and of the slot id.
        return provider.toString() + '@' + slotId.toString() + ':' + mediaInfo.get_manufacturer()
                + ':'
                + mediaInfo.get_model() + ':' + mediaInfo.get_label();
    }
}
