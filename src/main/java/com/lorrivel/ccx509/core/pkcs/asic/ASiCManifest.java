/*
 * Reads and writes the ASiC-E manifest XML. unmarshal parses the stream, finds the root manifest
 * element, reads the signature reference and each asic:DataObjectReference child in document
 * order, and passes them to the constructor, which keeps an unmodifiable copy. marshal builds a
 * fresh document with the root in the ETSI namespace, writes the signature reference first and the
 * data references after it in list order, and returns the serialised bytes.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;
import com.lorrivel.ccx509.core.xades.Xades;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * asic:ASiCManifest контейнера ASiC-E з CAdES: посилання на підпис (або позначку часу) та
 * перелік файлів, що ним підписані, з їх гешами.
 */
public class ASiCManifest
{
	public static final String ASIC_MANIFEST = "asic:ASiCManifest";

	/* Розбір файла манифеста filePath з контейнера. */
	public static ASiCManifest unmarshal(String filePath, InputStream is)
		throws CCX509InvalidSignatureFormatException, IOException
	{
		Document doc = Xades.openXml(is);
		// The element is looked up by its prefixed name ASIC_MANIFEST; null means the parsed
		// document has no such child.
		Element manifestNode = MyXMLUtils.getChildWithFullName(doc, ASIC_MANIFEST);
		if (null == manifestNode)
		{
			throw new CCX509InvalidSignatureFormatException(String.format("Файл '%s' має невірний формат (відсутній елемент %s).", filePath, ASIC_MANIFEST));
		}

		// The signature reference is read from the manifest element before the data references.
		SigReference sigRef = SigReference.unmarshal(manifestNode);

		ArrayList<DataObjectReference> dataObjectRefs = new ArrayList<>();
		// Document order of the references is kept in the list.
		for (Element dataObjRefNode : MyXMLUtils.getChildsWithFullName(manifestNode, "asic:DataObjectReference"))
		{
			dataObjectRefs.add(DataObjectReference.unmarshal(dataObjRefNode));
		}
		return new ASiCManifest(filePath, sigRef, dataObjectRefs);
	}

	private final String filePath;
	private final SigReference sigReference;
	private final List<DataObjectReference> dataObjectRefs;

	/* Конструктор. */
	public ASiCManifest(String filePath, SigReference sigReference, List<? extends DataObjectReference> dataObjectRefs)
	{
		// A null file path or signature reference fails here with NullPointerException.
		this.filePath = Objects.requireNonNull(filePath);
		this.sigReference = Objects.requireNonNull(sigReference);
		// Copied first, so later changes to the caller's list do not reach the manifest.
		this.dataObjectRefs = Collections.unmodifiableList(new ArrayList<DataObjectReference>(dataObjectRefs));
	}

	/* Ім'я файла манифеста в контейнері. */
	public String getFilePath()
	{
		return filePath;
	}

	public SigReference getSigReference()
	{
		return sigReference;
	}

	public List<? extends DataObjectReference> getDataObjectRefs()
	{
		return dataObjectRefs;
	}

	/* Серіалізація в XML; саме ці байти підписуються та зберігаються в контейнері. */
	public byte[] marshal()
		throws MarshalException
	{
		try
		{
			Document doc = MyXMLUtils.createXml();
			Element manifestNode = doc.createElementNS("http://uri.etsi.org/02918/v1.2.1#", ASIC_MANIFEST);
			doc.appendChild(manifestNode);

			// Signature reference goes in before the data references, so the output order is
			// fixed.
			sigReference.marshal(manifestNode);
			for (DataObjectReference dataObjRef : dataObjectRefs)
			{
				dataObjRef.marshal(manifestNode);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MyXMLUtils.writeXml(doc, bos);
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure, from document creation to writing, is wrapped with its cause and
			// message.
			throw new MarshalException("Помилка формування " + ASIC_MANIFEST + ": " + e.getLocalizedMessage(), e);
		}
	}
}
