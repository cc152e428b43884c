/*
 * Finds key media across every media type. For each type it opens a PKCS#11 provider, lists its
 * slots and keeps the slots whose info has a given flag bit set. Each kept slot becomes a
 * ScmMediaAddress that holds the provider. So the provider is closed here only when none of its
 * slots was kept; otherwise it stays open for the returned addresses.
 */
package ua.lorrivel.scm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ScmMediaEnumerator {

    private ScmMediaEnumerator() {
    }


    /**
     * Failures for one media type are swallowed so the other types are still scanned; the result
     * may be empty.
     */
    public static Collection<? extends ScmMediaAddress> getAllAvailable() {
        ArrayList<ScmMediaAddress> media_list = new ArrayList<>();

        // Types are visited in enum declaration order, so results are grouped in that order.
        for (var mediaType : ScmMediaType.values()) {
            try {
                var availableMedia = getAvailableMedia(mediaType);
                media_list.addAll(availableMedia);
            } catch (ScmException ignored) {
                //ignore ScmException and proceed
            }

        }

        return media_list;
    }


    /**
     * The provider is created outside the try, so an ScmException from getInstance reaches the
     * caller. Errors while listing slots are caught and yield an empty list.
     */
    public static Collection<? extends ScmMediaAddress> getAvailableMedia(ScmMediaType mediaType)
            throws ScmException {
        // The cast holds because getInstance with PROVIDER_PKCS11 constructs a ScmPKCS11Provider.
        ScmPKCS11Provider provider =
                (ScmPKCS11Provider) ScmProviderFactory.getInstance(ScmProviderFactory.PROVIDER_PKCS11,
                        mediaType);

        // Stays true until a slot is kept; it decides whether this method closes the provider or
        // leaves it open for the returned addresses.
        boolean need_to_close_provider = true;
        try {
            ScmSlotId[] slot_list = provider.get_media_list();
            if (slot_list.length > 0) {
                ArrayList<ScmMediaAddress> media_list = new ArrayList<>();
                for (ScmSlotId slotId : slot_list) {
                    // A failure on one slot skips only that slot; any Exception is caught here,
                    // not just ScmException.
                    try {
                        ScmMediaInfo info = provider.get_media_info(slotId);

                        if (((info.flags & 0x400L) != 0)) {
                            // это ключевой носитель
                            media_list.add(new ScmMediaAddress(provider, slotId, info));
                            need_to_close_provider = false;
                        }
                    } catch (Exception e) {
                        // skip slots that cannot be queried
                    }
                }

                // If slots existed but none qualified, the provider is closed and an empty
                // ArrayList is returned.
                if (need_to_close_provider)
                    provider.close();

                return media_list;
            }
        } catch (ScmException ignored) {
        }

        // Reached when the slot list is empty or listing it threw ScmException; nothing was kept,
        // so the provider is closed.
        if (need_to_close_provider)
            provider.close();

        return Collections.emptyList();
    }

}
