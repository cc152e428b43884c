package com.lorrivel.ccx509.core.pkcs.asic;

import java.util.regex.Pattern;

/**
 * Імена файлів контейнерів ASiC у каталозі META-INF/ (шаблони застосовуються до імені без
 * "META-INF/").
 */
public class AsicConstants
{
	/* Манифест ASiC-E з CAdES: META-INF/ASiCManifest*.xml. */
	public static final Pattern asicManifestPattern = Pattern.compile("ASiCManifest[^/]*\\.xml");

	/* Підписи ASiC-E з XAdES: META-INF/*signatures*.xml. */
	public static final Pattern xadesSignaturesPattern = Pattern.compile("[^/]*signatures[^/]*\\.xml");

	/**
	 * Only constants; [^/] in the patterns limits matches to files directly in META-INF.
	 */
	private AsicConstants()
	{
	}
}
