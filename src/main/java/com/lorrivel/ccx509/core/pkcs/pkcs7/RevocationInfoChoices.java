/*
 * Holds an ordered, mutable list of RevocationInfoChoice items and encodes it as a DER SET.
 * getInstance decodes each element of an ASN1Set through RevocationInfoChoice.getInstance, and any
 * failure there propagates as IllegalArgumentException. OCSP responses are added with a duplicate
 * check, while other choices are appended unchecked. getOcspResponses pulls the OCSP entries back
 * out in list order.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;

public class RevocationInfoChoices extends ASN1Encodable {
    private final List<RevocationInfoChoice> revInfoChoices;
    
    /**
     * Null gives null and an existing instance is returned as is. An ASN1Set is decoded element by
     * element, keeping its order, and an empty set gives an empty list.
     */
    public final static RevocationInfoChoices getInstance(Object obj) {
        if (null == obj) {
            return null;
        }
        else if (obj instanceof RevocationInfoChoices) {
            return (RevocationInfoChoices)obj;
        }
        else if (obj instanceof ASN1Set) {
            ASN1Set set = (ASN1Set)obj;
            ArrayList<RevocationInfoChoice> revInfoChoices = new ArrayList<>(set.size());
            for (int index = 0; index < set.size(); index++) {
                DEREncodable o = set.getObjectAt(index);
                RevocationInfoChoice revInfoChoice = RevocationInfoChoice.getInstance(o);
                revInfoChoices.add(revInfoChoice);
            }
            return new RevocationInfoChoices(revInfoChoices);
        }
        else {
            throw new IllegalArgumentException("RevocationInfoChoices: непідтримуваний тип об'єкту у фабриці: " + obj.getClass().getName());

        }
    }
    public RevocationInfoChoices() {
        revInfoChoices = new ArrayList<>();
    }
    public RevocationInfoChoices(ArrayList<? extends RevocationInfoChoice> revInfoChoices) {
        // The argument is copied into a mutable list, so add, addAll and clear work on an instance
        // built here.
        this.revInfoChoices = new ArrayList<>(revInfoChoices);
    }
    
    /**
     * Returns the internal list itself, not a copy, so removals made through it change this
     * object.
     */
    public final List<? extends RevocationInfoChoice> getRevInfo() {
        return revInfoChoices;
    }
    /**
     * Добавляє відповідь OCSP до списку інформаційних елементів про анулювання сертифікатів.
     * @param basicRespToAdd додаваний елемент BasicOCSPResponse
     * @return true - якщо відповідь успішно додана; false - якщо така відповідь OCSP вже є в списку.
     */
    public final boolean add(BasicOcspResponse basicRespToAdd) {
        Objects.requireNonNull(basicRespToAdd);
        // Duplicates are found by equals against each OCSP entry already held, and CRL entries are
        // skipped. Adding the same response twice returns false the second time and leaves the
        // list unchanged.
        for (RevocationInfoChoice revInfoChoice : revInfoChoices) {
            if (revInfoChoice.isOcspResponse()) {
                BasicOcspResponse basicResp = revInfoChoice.getOcspResponse();
                if (basicResp.equals(basicRespToAdd)) {
                    return false;
                }
            }
        }
        RevocationInfoChoice newRevInfoChoince = new RevocationInfoChoice(basicRespToAdd);
        revInfoChoices.add(newRevInfoChoince);
        return true;
    }
    public void addAll(Collection<? extends BasicOcspResponse> ocspRespList) {
        for (BasicOcspResponse ocspResp : ocspRespList) {
            // The boolean from add is ignored, so duplicates, within the input or against the
            // list, are dropped silently.
            add(ocspResp);
        }
    }
    /**
     * Appends with no duplicate check, unlike the OCSP overload.
     */
    public void add(RevocationInfoChoice revInfoChoice) {
        revInfoChoices.add(Objects.requireNonNull(revInfoChoice));
    }
    public final List<BasicOcspResponse> getOcspResponses() {
        return filterOcspResponses(revInfoChoices);
    }
    /**
     * Static, so it works on any collection. It keeps input order and returns a new list, which is
     * empty when no entry is OCSP.
     */
    public static final List<BasicOcspResponse> filterOcspResponses(Collection<? extends RevocationInfoChoice> revInfoList) {
        ArrayList<BasicOcspResponse> ocspRespList = new ArrayList<>();
        for (RevocationInfoChoice revInfo : revInfoList) {
            if (revInfo.isOcspResponse()) {
                ocspRespList.add(revInfo.getOcspResponse());
            }
        }
        return ocspRespList;
    }
    public final void clear() {
        revInfoChoices.clear();
    }
    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (RevocationInfoChoice revInfo : revInfoChoices) {
            // Each choice encodes itself through its own toASN1Object, so CRLs go out untagged and
            // other forms as [1].
            v.add(revInfo);
        }
        return new DERSet(v);
    }
}
