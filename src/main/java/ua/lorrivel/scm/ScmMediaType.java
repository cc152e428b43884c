/*
 * Lists the supported media kinds, each pairing an explicit numeric id with an optional display
 * description.
 */
package ua.lorrivel.scm;

public enum ScmMediaType {
    /**
     * Ids are explicit and have gaps, so getId and ordinal() differ; for example, CIPHER_HSM has
     * ordinal 13 but id 18.
     */
    MEDIA_ALLADIN_ETOKEN(1, "Аладдин eToken"),
    MEDIA_SAFESIGN_TOKEN(3, "Safesign token"), MEDIA_AUTHOR(4, "Автор 337,338"),
    MEDIA_UATOKEN(5,
            "UAToken"), MEDIA_ARMORINO(6, "Арморино"), MEDIA_AVEST_KEY_UA(7), MEDIA_GEMALTO_DOT_NET(8, "Gemalto .NET"),
    ATHENA_SMARTCARD_SYSTEM(9, "Athena Smartcard System ASE"), ALADDIN_JACARTA_UA(10, "Aladdin JaCarta UA"),
    IIT_ALMAZ1K(11,
            "ІІТ Алмаз-1К режим PKCS#11"), IIT_CRYSTAL1(12, "ІІТ Кристал-1"), EFIT_KEY(13, "EFIT KEY"),
    BIFIT_ITOKEN(16, "ДБО Софт iToken"), CIPHER_HSM(18,
            "криптомодуль Сайфер Шифр-HSM"), PLASTICCARD(20, "PlasticCard"), SIS_DIAMOND(21, "Diamond Спецінфосистеми"),
    MEDIA_PKCS11_GENERIC(255);

    private final int id;
    private final String description;

    /**
     * Used by MEDIA_AVEST_KEY_UA and MEDIA_PKCS11_GENERIC, which therefore have a null
     * description.
     */
    ScmMediaType(int id) {
        this.id = id;
        this.description = null;
    }


    ScmMediaType(int id, String description) {
        this.id = id;
        this.description = description;
    }


    public int getId() {
        return id;
    }


    /**
     * A null description is replaced by a fixed placeholder, so getName never returns null.
     */
    public String getName() {
        if (null == description)
            return "н/д";

        return description;
    }
}
