/*
 * Contract for a session on one medium, opened through ScmProvider.open_session. It covers login,
 * logout and PIN change, reading, writing and deleting containers and certificates, and closing.
 * PIN methods come in String and char[] overloads, and container methods come with and without a
 * name and password.
 */
package ua.lorrivel.scm;

import java.util.Vector;

/**
 * Interface to set of functions of API to access crypto medias
 *
 */
public interface ScmSession extends AutoCloseable {

    public ScmMediaType get_media_type() throws ScmException;

    /**
     * Unlike ScmProvider.close, this close declares ScmException, so try-with-resources over a
     * session must handle it.
     */
    @Override
    public void close() throws ScmException;

    public void login(String pin) throws ScmException;

    public void login(char[] pin) throws ScmException;

    public void logout() throws ScmException;

    public void change_pin(String old_pin, String new_pin) throws ScmException;

    public void change_pin(char[] old_pin, char[] new_pin) throws ScmException;

    public byte[] read_container() throws ScmException;

    public byte[] read_container(String name, String password) throws ScmException;

    /**
     * Takes an int offset and an int size, so the part it reads is limited to int range.
     */
    public byte[] read_container_part(int offset, int size) throws ScmException;

    public void write_container(boolean format_media, byte[] buffer) throws ScmException;

    public void write_container(boolean format_media, String name, String password, byte[] buffer)
            throws ScmException;

    public void delete_container() throws ScmException;

    public void delete_container(String alias, String name) throws ScmException;

    public byte[] read_certificate(byte[] key_id, byte[] key_label, byte[] x509) throws ScmException;

    public void write_certificate(
            byte[] key_id,
            byte[] key_label,
            byte[] subject_name,
            byte[] x509,
            byte[] issuer_name)
            throws ScmException;

    /**
     * Returns a Vector whose elements are byte arrays.
     */
    public Vector<byte[]> read_certificate_list() throws ScmException;

}
