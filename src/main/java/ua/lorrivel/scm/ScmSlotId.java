/*
 * Value object that identifies a slot by media type and numeric id, with an optional name used
 * only in toString. equals and hashCode use only id and media type. So slots that differ only in
 * name are equal and hash alike.
 */
package ua.lorrivel.scm;

/**
 * Unique ID of a media in hardware storage
 *
 */
public class ScmSlotId {
    /**
     * Protected and non-final, so subclasses can reassign it.
     */
    protected long id;

    protected ScmMediaType media_type;

    protected String name;

    /**
     * Takes the media type from the provider and leaves name null.
     */
    public static ScmSlotId getInstance(ScmProvider provider, long id) {
        return new ScmSlotId(provider.getMediaType(), id);
    }


    protected ScmSlotId(ScmMediaType media_type, long id, String name) {
        this.media_type = media_type;
        this.id = id;
        this.name = name;
    }


    protected ScmSlotId(ScmMediaType media_type, long id) {
        this.media_type = media_type;
        this.id = id;
        this.name = null;
    }


    public ScmMediaType get_media_type() {
        return media_type;
    }


    public long get_id() {
        return id;
    }


    public String get_name() {
        return name;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name);
            sb.append(':');
        }
        sb.append(media_type);
        sb.append(':');
        // The id is printed unsigned, so -1 appears as 18446744073709551615. A named slot prints
        // as name:MEDIA_TYPE:id.
        sb.append(Long.toUnsignedString(get_id()));

        return sb.toString();

    }


    @Override
    public boolean equals(Object o) {
        if ((o instanceof ScmSlotId) == false)
            return false;

        ScmSlotId right = (ScmSlotId) o;

        if (id != right.id)
            return false;

        // Enum constants are singletons, so reference comparison is enough; two null media types
        // compare equal.
        if (media_type != right.media_type)
            return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Combines the same two fields as equals and leaves out name, so equal slots hash equally;
        // a null media type contributes 0.
        return 31 * Long.hashCode(id) + (media_type == null ? 0 : media_type.hashCode());
    }
}
