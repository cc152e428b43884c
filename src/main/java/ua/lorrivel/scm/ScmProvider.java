/*
 * Contract for a hardware crypto media backend: list slots, read media info, open sessions, and
 * manage slots and PINs. It extends AutoCloseable so a provider can be used in try-with-resources.
 * It also exposes the underlying PKCS11 wrapper.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

/**
 * Provider that performs hardware crypto media operations
 *
 */
public interface ScmProvider extends AutoCloseable {

    public ScmSlotId[] get_media_list() throws ScmException;

    public ScmMediaInfo get_media_info(ScmSlotId slot_id) throws ScmException;

    public ScmSession open_session(ScmSlotId slot_id, boolean read_write) throws ScmException;

    /**
     * Narrows AutoCloseable.close to throw no checked exception, so closing a provider in
     * try-with-resources needs no catch.
     */
    @Override
    public void close();

    public void closeAllSessions(ScmSlotId scmSlotId) throws ScmException;

    public ScmMediaType getMediaType();

    public ScmSlotId createNewSlot(char[] soPin, char[] userPin, String label) throws ScmException;

    /**
     * createNewSlotPart2 takes a long array and a user PIN besides the SO PIN, so the two parts
     * together take the same inputs as createNewSlot.
     */
    public long[] createNewSlotPart1(char[] soPin, String label) throws ScmException;

    public ScmSlotId createNewSlotPart2(char[] soPin, char[] userPin, long[] c_ids) throws ScmException;

    public void resetPin(ScmSlotId slot_id, char[] soPin, char[] newUserPin) throws ScmException;

    public void ioctl(ScmSlotId slot_id, String control_code, String string_for_control_code)
            throws ScmException;

    PKCS11 get_p11();
}
