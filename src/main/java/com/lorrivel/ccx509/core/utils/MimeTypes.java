/*
 * Maps a file path to a MIME type string by looking up the last dot-suffix of the file name in a
 * fixed table. The static initializer fills one shared LinkedHashMap, keyed by dot-prefixed
 * extension, when the class is first initialized. getFileMimeType then reduces the path to its
 * final name segment, cuts from the last dot to the end, and does an exact, case-sensitive lookup.
 * A name without a dot, or with a suffix not in the table, yields "application/octet-stream", so a
 * non-null path always produces a non-null string.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Declares only static state and a static lookup, so getFileMimeType is called on the class itself
 * and needs no instance or setup call.
 */
public class MimeTypes {

	/**
	 * Keys include the leading dot, for example ".pdf" rather than "pdf", because that is how
	 * substring(lastIndexOf('.')) in the lookup produces them; a key written without the dot could
	 * never be hit. Values are full type/subtype strings. The map is written only inside the
	 * static block and read only by getFileMimeType, so its contents are fixed once the class is
	 * initialized. LinkedHashMap keeps insertion order, but that order plays no part in lookups.
	 */
	private static final LinkedHashMap<String, String> extensionToMimeTypeMap = new LinkedHashMap<String, String>();

	static {

		// Runs once during class initialization, before getFileMimeType can execute, so every
		// lookup sees the complete table. Map.put replaces the earlier value for an identical key,
		// so a key added twice keeps only the value from its later line. Many binary or rarely
		// used extensions map explicitly to "application/octet-stream", which is the same string
		// the lookup returns for unknown extensions.
		extensionToMimeTypeMap.put(".323", "text/h323");
		extensionToMimeTypeMap.put(".aaf", "application/octet-stream");
		extensionToMimeTypeMap.put(".aca", "application/octet-stream");
		extensionToMimeTypeMap.put(".accdb", "application/msaccess");
		extensionToMimeTypeMap.put(".accde", "application/msaccess");
		extensionToMimeTypeMap.put(".accdt", "application/msaccess");
		extensionToMimeTypeMap.put(".acx", "application/internet-property-stream");
		extensionToMimeTypeMap.put(".afm", "application/octet-stream");
		extensionToMimeTypeMap.put(".ai", "application/postscript");
		extensionToMimeTypeMap.put(".aif", "audio/x-aiff");
		extensionToMimeTypeMap.put(".aifc", "audio/aiff");
		extensionToMimeTypeMap.put(".aiff", "audio/aiff");
		extensionToMimeTypeMap.put(".application", "application/x-ms-application");
		extensionToMimeTypeMap.put(".art", "image/x-jg");
		extensionToMimeTypeMap.put(".asd", "application/octet-stream");
		extensionToMimeTypeMap.put(".asf", "video/x-ms-asf");
		extensionToMimeTypeMap.put(".asi", "application/octet-stream");
		// The ASiC-E and ASiC-S container types here are also assigned to the shorter ".sce" and
		// ".scs" keys further down, so either spelling of the extension yields the same MIME type.
		extensionToMimeTypeMap.put(".asice", "application/vnd.etsi.asic-e+zip");
		extensionToMimeTypeMap.put(".asics", "application/vnd.etsi.asic-s+zip");
		extensionToMimeTypeMap.put(".asm", "text/plain");
		extensionToMimeTypeMap.put(".asr", "video/x-ms-asf");
		extensionToMimeTypeMap.put(".asx", "video/x-ms-asf");
		extensionToMimeTypeMap.put(".atom", "application/atom+xml");
		extensionToMimeTypeMap.put(".au", "audio/basic");
		extensionToMimeTypeMap.put(".avi", "video/x-msvideo");
		extensionToMimeTypeMap.put(".axs", "application/olescript");
		extensionToMimeTypeMap.put(".bas", "text/plain");
		extensionToMimeTypeMap.put(".bcpio", "application/x-bcpio");
		extensionToMimeTypeMap.put(".bin", "application/octet-stream");
		extensionToMimeTypeMap.put(".bmp", "image/bmp");
		extensionToMimeTypeMap.put(".c", "text/plain");
		extensionToMimeTypeMap.put(".cab", "application/octet-stream");
		extensionToMimeTypeMap.put(".calx", "application/vnd.ms-office.calx");
		extensionToMimeTypeMap.put(".cat", "application/vnd.ms-pki.seccat");
		extensionToMimeTypeMap.put(".cdf", "application/x-cdf");
		extensionToMimeTypeMap.put(".chm", "application/octet-stream");
		extensionToMimeTypeMap.put(".class", "application/x-java-applet");
		extensionToMimeTypeMap.put(".clp", "application/x-msclip");
		extensionToMimeTypeMap.put(".cmx", "image/x-cmx");
		extensionToMimeTypeMap.put(".cnf", "text/plain");
		extensionToMimeTypeMap.put(".cod", "image/cis-cod");
		extensionToMimeTypeMap.put(".cpio", "application/x-cpio");
		extensionToMimeTypeMap.put(".cpp", "text/plain");
		extensionToMimeTypeMap.put(".crd", "application/x-mscardfile");
		// Certificate-related suffixes: ".crl" yields "application/pkix-crl", while ".crt" and the
		// ".der" key below both yield "application/x-x509-ca-cert". The choice depends on the
		// suffix alone, because the lookup never reads the contents of the file.
		extensionToMimeTypeMap.put(".crl", "application/pkix-crl");
		extensionToMimeTypeMap.put(".crt", "application/x-x509-ca-cert");
		extensionToMimeTypeMap.put(".csh", "application/x-csh");
		extensionToMimeTypeMap.put(".css", "text/css");
		extensionToMimeTypeMap.put(".csv", "application/octet-stream");
		extensionToMimeTypeMap.put(".cur", "application/octet-stream");
		extensionToMimeTypeMap.put(".dcr", "application/x-director");
		extensionToMimeTypeMap.put(".deploy", "application/octet-stream");
		extensionToMimeTypeMap.put(".der", "application/x-x509-ca-cert");
		extensionToMimeTypeMap.put(".dib", "image/bmp");
		extensionToMimeTypeMap.put(".dir", "application/x-director");
		extensionToMimeTypeMap.put(".disco", "text/xml");
		extensionToMimeTypeMap.put(".dll", "application/x-msdownload");
		extensionToMimeTypeMap.put(".dll.config", "text/xml");
		extensionToMimeTypeMap.put(".dlm", "text/dlm");
		// Legacy ".doc" and ".dot" share "application/msword", while the Open XML variants ".docx"
		// and ".dotx" and the macro-enabled ".docm" and ".dotm" each have their own type; the same
		// split runs through the PowerPoint and Excel entries below.
		extensionToMimeTypeMap.put(".doc", "application/msword");
		extensionToMimeTypeMap.put(".docm", "application/vnd.ms-word.document.macroEnabled.12");
		extensionToMimeTypeMap.put(".docx",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		extensionToMimeTypeMap.put(".dot", "application/msword");
		extensionToMimeTypeMap.put(".dotm", "application/vnd.ms-word.template.macroEnabled.12");
		extensionToMimeTypeMap.put(".dotx",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.template");
		extensionToMimeTypeMap.put(".dsp", "application/octet-stream");
		extensionToMimeTypeMap.put(".dtd", "text/xml");
		extensionToMimeTypeMap.put(".dvi", "application/x-dvi");
		extensionToMimeTypeMap.put(".dwf", "drawing/x-dwf");
		extensionToMimeTypeMap.put(".dwp", "application/octet-stream");
		extensionToMimeTypeMap.put(".dxr", "application/x-director");
		extensionToMimeTypeMap.put(".eml", "message/rfc822");
		extensionToMimeTypeMap.put(".emz", "application/octet-stream");
		extensionToMimeTypeMap.put(".eot", "application/octet-stream");
		extensionToMimeTypeMap.put(".eps", "application/postscript");
		extensionToMimeTypeMap.put(".etx", "text/x-setext");
		extensionToMimeTypeMap.put(".evy", "application/envoy");
		extensionToMimeTypeMap.put(".exe", "application/octet-stream");
		extensionToMimeTypeMap.put(".exe.config", "text/xml");
		extensionToMimeTypeMap.put(".fdf", "application/vnd.fdf");
		extensionToMimeTypeMap.put(".fif", "application/fractals");
		extensionToMimeTypeMap.put(".fla", "application/octet-stream");
		extensionToMimeTypeMap.put(".flr", "x-world/x-vrml");
		extensionToMimeTypeMap.put(".flv", "video/x-flv");
		extensionToMimeTypeMap.put(".gif", "image/gif");
		extensionToMimeTypeMap.put(".gtar", "application/x-gtar");
		extensionToMimeTypeMap.put(".gz", "application/x-gzip");
		extensionToMimeTypeMap.put(".h", "text/plain");
		extensionToMimeTypeMap.put(".hdf", "application/x-hdf");
		extensionToMimeTypeMap.put(".hdml", "text/x-hdml");
		extensionToMimeTypeMap.put(".hhc", "application/x-oleobject");
		extensionToMimeTypeMap.put(".hhk", "application/octet-stream");
		extensionToMimeTypeMap.put(".hhp", "application/octet-stream");
		extensionToMimeTypeMap.put(".hlp", "application/winhlp");
		extensionToMimeTypeMap.put(".hqx", "application/mac-binhex40");
		extensionToMimeTypeMap.put(".hta", "application/hta");
		extensionToMimeTypeMap.put(".htc", "text/x-component");
		// ".htm", ".html" and ".hxt" all yield "text/html", whereas ".xht" and ".xhtml" further
		// down yield "application/xhtml+xml".
		extensionToMimeTypeMap.put(".htm", "text/html");
		extensionToMimeTypeMap.put(".html", "text/html");
		extensionToMimeTypeMap.put(".htt", "text/webviewhtml");
		extensionToMimeTypeMap.put(".hxt", "text/html");
		extensionToMimeTypeMap.put(".ico", "image/x-icon");
		extensionToMimeTypeMap.put(".ics", "application/octet-stream");
		extensionToMimeTypeMap.put(".ief", "image/ief");
		extensionToMimeTypeMap.put(".iii", "application/x-iphone");
		extensionToMimeTypeMap.put(".inf", "application/octet-stream");
		extensionToMimeTypeMap.put(".ins", "application/x-internet-signup");
		extensionToMimeTypeMap.put(".isp", "application/x-internet-signup");
		// This key is upper-case and the lookup compares strings exactly, so "clip.IVF" maps to
		// "video/x-ivf" while "clip.ivf" falls through to "application/octet-stream". Every other
		// key in the table is lower-case, so for those the reverse holds: "REPORT.PDF" finds no
		// entry.
		extensionToMimeTypeMap.put(".IVF", "video/x-ivf");
		extensionToMimeTypeMap.put(".jar", "application/java-archive");
		extensionToMimeTypeMap.put(".java", "application/octet-stream");
		extensionToMimeTypeMap.put(".jck", "application/liquidmotion");
		extensionToMimeTypeMap.put(".jcz", "application/liquidmotion");
		extensionToMimeTypeMap.put(".jfif", "image/pjpeg");
		extensionToMimeTypeMap.put(".jpb", "application/octet-stream");
		extensionToMimeTypeMap.put(".jpe", "image/jpeg");
		extensionToMimeTypeMap.put(".jpeg", "image/jpeg");
		extensionToMimeTypeMap.put(".jpg", "image/jpeg");
		extensionToMimeTypeMap.put(".js", "application/x-javascript");
		extensionToMimeTypeMap.put(".jsx", "text/jscript");
		extensionToMimeTypeMap.put(".latex", "application/x-latex");
		extensionToMimeTypeMap.put(".lit", "application/x-ms-reader");
		extensionToMimeTypeMap.put(".lpk", "application/octet-stream");
		extensionToMimeTypeMap.put(".lsf", "video/x-la-asf");
		extensionToMimeTypeMap.put(".lsx", "video/x-la-asf");
		extensionToMimeTypeMap.put(".lzh", "application/octet-stream");
		extensionToMimeTypeMap.put(".m13", "application/x-msmediaview");
		extensionToMimeTypeMap.put(".m14", "application/x-msmediaview");
		extensionToMimeTypeMap.put(".m1v", "video/mpeg");
		extensionToMimeTypeMap.put(".m3u", "audio/x-mpegurl");
		extensionToMimeTypeMap.put(".man", "application/x-troff-man");
		extensionToMimeTypeMap.put(".manifest", "application/x-ms-manifest");
		extensionToMimeTypeMap.put(".map", "text/plain");
		extensionToMimeTypeMap.put(".mdb", "application/x-msaccess");
		extensionToMimeTypeMap.put(".mdp", "application/octet-stream");
		extensionToMimeTypeMap.put(".me", "application/x-troff-me");
		extensionToMimeTypeMap.put(".mht", "message/rfc822");
		extensionToMimeTypeMap.put(".mhtml", "message/rfc822");
		extensionToMimeTypeMap.put(".mid", "audio/mid");
		extensionToMimeTypeMap.put(".midi", "audio/mid");
		extensionToMimeTypeMap.put(".mix", "application/octet-stream");
		extensionToMimeTypeMap.put(".mmf", "application/x-smaf");
		extensionToMimeTypeMap.put(".mno", "text/xml");
		extensionToMimeTypeMap.put(".mny", "application/x-msmoney");
		extensionToMimeTypeMap.put(".mov", "video/quicktime");
		extensionToMimeTypeMap.put(".movie", "video/x-sgi-movie");
		extensionToMimeTypeMap.put(".mp2", "video/mpeg");
		extensionToMimeTypeMap.put(".mp3", "audio/mpeg");
		extensionToMimeTypeMap.put(".mpa", "video/mpeg");
		extensionToMimeTypeMap.put(".mpe", "video/mpeg");
		extensionToMimeTypeMap.put(".mpeg", "video/mpeg");
		extensionToMimeTypeMap.put(".mpg", "video/mpeg");
		extensionToMimeTypeMap.put(".mpp", "application/vnd.ms-project");
		extensionToMimeTypeMap.put(".mpv2", "video/mpeg");
		extensionToMimeTypeMap.put(".ms", "application/x-troff-ms");
		extensionToMimeTypeMap.put(".msi", "application/octet-stream");
		extensionToMimeTypeMap.put(".mso", "application/octet-stream");
		extensionToMimeTypeMap.put(".mvb", "application/x-msmediaview");
		extensionToMimeTypeMap.put(".mvc", "application/x-miva-compiled");
		extensionToMimeTypeMap.put(".nc", "application/x-netcdf");
		extensionToMimeTypeMap.put(".nsc", "video/x-ms-asf");
		extensionToMimeTypeMap.put(".nws", "message/rfc822");
		extensionToMimeTypeMap.put(".ocx", "application/octet-stream");
		extensionToMimeTypeMap.put(".oda", "application/oda");
		extensionToMimeTypeMap.put(".odc", "text/x-ms-odc");
		extensionToMimeTypeMap.put(".ods", "application/oleobject");
		extensionToMimeTypeMap.put(".one", "application/onenote");
		extensionToMimeTypeMap.put(".onea", "application/onenote");
		extensionToMimeTypeMap.put(".onetoc", "application/onenote");
		extensionToMimeTypeMap.put(".onetoc2", "application/onenote");
		extensionToMimeTypeMap.put(".onetmp", "application/onenote");
		extensionToMimeTypeMap.put(".onepkg", "application/onenote");
		extensionToMimeTypeMap.put(".osdx", "application/opensearchdescription+xml");
		// PKCS-related suffixes follow. ".p12" and the ".pfx" key below both give
		// "application/x-pkcs12". ".p7c" and ".p7m" share "application/pkcs7-mime". ".spc" further
		// down reuses "application/x-pkcs7-certificates" from ".p7b", so both suffixes report the
		// same type.
		extensionToMimeTypeMap.put(".p10", "application/pkcs10");
		extensionToMimeTypeMap.put(".p12", "application/x-pkcs12");
		extensionToMimeTypeMap.put(".p7b", "application/x-pkcs7-certificates");
		extensionToMimeTypeMap.put(".p7c", "application/pkcs7-mime");
		extensionToMimeTypeMap.put(".p7m", "application/pkcs7-mime");
		extensionToMimeTypeMap.put(".p7r", "application/x-pkcs7-certreqresp");
		extensionToMimeTypeMap.put(".p7s", "application/pkcs7-signature");
		extensionToMimeTypeMap.put(".pbm", "image/x-portable-bitmap");
		extensionToMimeTypeMap.put(".pcx", "application/octet-stream");
		extensionToMimeTypeMap.put(".pcz", "application/octet-stream");
		extensionToMimeTypeMap.put(".pdf", "application/pdf");
		extensionToMimeTypeMap.put(".pfb", "application/octet-stream");
		extensionToMimeTypeMap.put(".pfm", "application/octet-stream");
		extensionToMimeTypeMap.put(".pfx", "application/x-pkcs12");
		extensionToMimeTypeMap.put(".pgm", "image/x-portable-graymap");
		extensionToMimeTypeMap.put(".pko", "application/vnd.ms-pki.pko");
		extensionToMimeTypeMap.put(".pma", "application/x-perfmon");
		extensionToMimeTypeMap.put(".pmc", "application/x-perfmon");
		extensionToMimeTypeMap.put(".pml", "application/x-perfmon");
		extensionToMimeTypeMap.put(".pmr", "application/x-perfmon");
		extensionToMimeTypeMap.put(".pmw", "application/x-perfmon");
		extensionToMimeTypeMap.put(".png", "image/png");
		extensionToMimeTypeMap.put(".pnm", "image/x-portable-anymap");
		extensionToMimeTypeMap.put(".pnz", "image/png");
		extensionToMimeTypeMap.put(".pot", "application/vnd.ms-powerpoint");
		extensionToMimeTypeMap.put(".potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
		extensionToMimeTypeMap.put(".potx",
				"application/vnd.openxmlformats-officedocument.presentationml.template");
		extensionToMimeTypeMap.put(".ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
		extensionToMimeTypeMap.put(".ppm", "image/x-portable-pixmap");
		extensionToMimeTypeMap.put(".pps", "application/vnd.ms-powerpoint");
		extensionToMimeTypeMap.put(".ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
		extensionToMimeTypeMap.put(".ppsx",
				"application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		extensionToMimeTypeMap.put(".ppt", "application/vnd.ms-powerpoint");
		extensionToMimeTypeMap
				.put(".pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
		extensionToMimeTypeMap.put(".pptx",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation");
		extensionToMimeTypeMap.put(".prf", "application/pics-rules");
		extensionToMimeTypeMap.put(".prm", "application/octet-stream");
		extensionToMimeTypeMap.put(".prx", "application/octet-stream");
		extensionToMimeTypeMap.put(".ps", "application/postscript");
		extensionToMimeTypeMap.put(".psd", "application/octet-stream");
		extensionToMimeTypeMap.put(".psm", "application/octet-stream");
		extensionToMimeTypeMap.put(".psp", "application/octet-stream");
		extensionToMimeTypeMap.put(".pub", "application/x-mspublisher");
		extensionToMimeTypeMap.put(".qt", "video/quicktime");
		extensionToMimeTypeMap.put(".qtl", "application/x-quicktimeplayer");
		extensionToMimeTypeMap.put(".qxd", "application/octet-stream");
		extensionToMimeTypeMap.put(".ra", "audio/x-pn-realaudio");
		extensionToMimeTypeMap.put(".ram", "audio/x-pn-realaudio");
		extensionToMimeTypeMap.put(".rar", "application/octet-stream");
		extensionToMimeTypeMap.put(".ras", "image/x-cmu-raster");
		extensionToMimeTypeMap.put(".rf", "image/vnd.rn-realflash");
		extensionToMimeTypeMap.put(".rgb", "image/x-rgb");
		extensionToMimeTypeMap.put(".rm", "application/vnd.rn-realmedia");
		extensionToMimeTypeMap.put(".rmi", "audio/mid");
		extensionToMimeTypeMap.put(".roff", "application/x-troff");
		extensionToMimeTypeMap.put(".rpm", "audio/x-pn-realaudio-plugin");
		extensionToMimeTypeMap.put(".rtf", "application/rtf");
		extensionToMimeTypeMap.put(".rtx", "text/richtext");
		extensionToMimeTypeMap.put(".scd", "application/x-msschedule");
		extensionToMimeTypeMap.put(".sce", "application/vnd.etsi.asic-e+zip");
		extensionToMimeTypeMap.put(".scs", "application/vnd.etsi.asic-s+zip");
		extensionToMimeTypeMap.put(".sct", "text/scriptlet");
		extensionToMimeTypeMap.put(".sea", "application/octet-stream");
		extensionToMimeTypeMap.put(".setpay", "application/set-payment-initiation");
		extensionToMimeTypeMap.put(".setreg", "application/set-registration-initiation");
		extensionToMimeTypeMap.put(".sgml", "text/sgml");
		extensionToMimeTypeMap.put(".sh", "application/x-sh");
		extensionToMimeTypeMap.put(".shar", "application/x-shar");
		extensionToMimeTypeMap.put(".sit", "application/x-stuffit");
		extensionToMimeTypeMap.put(".sldm", "application/vnd.ms-powerpoint.slide.macroEnabled.12");
		extensionToMimeTypeMap.put(".sldx",
				"application/vnd.openxmlformats-officedocument.presentationml.slide");
		extensionToMimeTypeMap.put(".smd", "audio/x-smd");
		extensionToMimeTypeMap.put(".smi", "application/octet-stream");
		extensionToMimeTypeMap.put(".smx", "audio/x-smd");
		extensionToMimeTypeMap.put(".smz", "audio/x-smd");
		extensionToMimeTypeMap.put(".snd", "audio/basic");
		extensionToMimeTypeMap.put(".snp", "application/octet-stream");
		extensionToMimeTypeMap.put(".spc", "application/x-pkcs7-certificates");
		extensionToMimeTypeMap.put(".spl", "application/futuresplash");
		extensionToMimeTypeMap.put(".src", "application/x-wais-source");
		extensionToMimeTypeMap.put(".ssm", "application/streamingmedia");
		extensionToMimeTypeMap.put(".sst", "application/vnd.ms-pki.certstore");
		extensionToMimeTypeMap.put(".stl", "application/vnd.ms-pki.stl");
		extensionToMimeTypeMap.put(".sv4cpio", "application/x-sv4cpio");
		extensionToMimeTypeMap.put(".sv4crc", "application/x-sv4crc");
		extensionToMimeTypeMap.put(".svg", "image/svg+xml");
		extensionToMimeTypeMap.put(".swf", "application/x-shockwave-flash");
		extensionToMimeTypeMap.put(".t", "application/x-troff");
		extensionToMimeTypeMap.put(".tar", "application/x-tar");
		extensionToMimeTypeMap.put(".tcl", "application/x-tcl");
		extensionToMimeTypeMap.put(".tex", "application/x-tex");
		extensionToMimeTypeMap.put(".texi", "application/x-texinfo");
		extensionToMimeTypeMap.put(".texinfo", "application/x-texinfo");
		extensionToMimeTypeMap.put(".tgz", "application/x-compressed");
		extensionToMimeTypeMap.put(".thmx", "application/vnd.ms-officetheme");
		extensionToMimeTypeMap.put(".thn", "application/octet-stream");
		extensionToMimeTypeMap.put(".tif", "image/tiff");
		extensionToMimeTypeMap.put(".tiff", "image/tiff");
		extensionToMimeTypeMap.put(".toc", "application/octet-stream");
		extensionToMimeTypeMap.put(".tr", "application/x-troff");
		extensionToMimeTypeMap.put(".trm", "application/x-msterminal");
		extensionToMimeTypeMap.put(".tsv", "text/tab-separated-values");
		extensionToMimeTypeMap.put(".ttf", "application/octet-stream");
		extensionToMimeTypeMap.put(".txt", "text/plain");
		extensionToMimeTypeMap.put(".u32", "application/octet-stream");
		extensionToMimeTypeMap.put(".uls", "text/iuls");
		extensionToMimeTypeMap.put(".ustar", "application/x-ustar");
		extensionToMimeTypeMap.put(".vbs", "text/vbscript");
		extensionToMimeTypeMap.put(".vcf", "text/x-vcard");
		extensionToMimeTypeMap.put(".vcs", "text/plain");
		extensionToMimeTypeMap.put(".vdx", "application/vnd.ms-visio.viewer");
		extensionToMimeTypeMap.put(".vml", "text/xml");
		extensionToMimeTypeMap.put(".vsd", "application/vnd.visio");
		extensionToMimeTypeMap.put(".vss", "application/vnd.visio");
		extensionToMimeTypeMap.put(".vst", "application/vnd.visio");
		extensionToMimeTypeMap.put(".vsto", "application/x-ms-vsto");
		extensionToMimeTypeMap.put(".vsw", "application/vnd.visio");
		extensionToMimeTypeMap.put(".vsx", "application/vnd.visio");
		extensionToMimeTypeMap.put(".vtx", "application/vnd.visio");
		extensionToMimeTypeMap.put(".wav", "audio/wav");
		extensionToMimeTypeMap.put(".wax", "audio/x-ms-wax");
		extensionToMimeTypeMap.put(".wbmp", "image/vnd.wap.wbmp");
		extensionToMimeTypeMap.put(".wcm", "application/vnd.ms-works");
		extensionToMimeTypeMap.put(".wdb", "application/vnd.ms-works");
		extensionToMimeTypeMap.put(".wks", "application/vnd.ms-works");
		extensionToMimeTypeMap.put(".wm", "video/x-ms-wm");
		extensionToMimeTypeMap.put(".wma", "audio/x-ms-wma");
		extensionToMimeTypeMap.put(".wmd", "application/x-ms-wmd");
		extensionToMimeTypeMap.put(".wmf", "application/x-msmetafile");
		extensionToMimeTypeMap.put(".wml", "text/vnd.wap.wml");
		extensionToMimeTypeMap.put(".wmlc", "application/vnd.wap.wmlc");
		extensionToMimeTypeMap.put(".wmls", "text/vnd.wap.wmlscript");
		extensionToMimeTypeMap.put(".wmlsc", "application/vnd.wap.wmlscriptc");
		extensionToMimeTypeMap.put(".wmp", "video/x-ms-wmp");
		extensionToMimeTypeMap.put(".wmv", "video/x-ms-wmv");
		extensionToMimeTypeMap.put(".wmx", "video/x-ms-wmx");
		extensionToMimeTypeMap.put(".wmz", "application/x-ms-wmz");
		extensionToMimeTypeMap.put(".wps", "application/vnd.ms-works");
		extensionToMimeTypeMap.put(".wri", "application/x-mswrite");
		extensionToMimeTypeMap.put(".wrl", "x-world/x-vrml");
		extensionToMimeTypeMap.put(".wrz", "x-world/x-vrml");
		extensionToMimeTypeMap.put(".wsdl", "text/xml");
		extensionToMimeTypeMap.put(".wvx", "video/x-ms-wvx");
		extensionToMimeTypeMap.put(".x", "application/directx");
		extensionToMimeTypeMap.put(".xaf", "x-world/x-vrml");
		extensionToMimeTypeMap.put(".xaml", "application/xaml+xml");
		extensionToMimeTypeMap.put(".xap", "application/x-silverlight-app");
		extensionToMimeTypeMap.put(".xbap", "application/x-ms-xbap");
		extensionToMimeTypeMap.put(".xbm", "image/x-xbitmap");
		extensionToMimeTypeMap.put(".xdr", "text/plain");
		extensionToMimeTypeMap.put(".xht", "application/xhtml+xml");
		extensionToMimeTypeMap.put(".xhtml", "application/xhtml+xml");
		extensionToMimeTypeMap.put(".xla", "application/vnd.ms-excel");
		extensionToMimeTypeMap.put(".xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
		extensionToMimeTypeMap.put(".xlc", "application/vnd.ms-excel");
		extensionToMimeTypeMap.put(".xlm", "application/vnd.ms-excel");
		extensionToMimeTypeMap.put(".xls", "application/vnd.ms-excel");
		extensionToMimeTypeMap.put(".xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
		extensionToMimeTypeMap.put(".xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
		extensionToMimeTypeMap.put(".xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		extensionToMimeTypeMap.put(".xlt", "application/vnd.ms-excel");
		extensionToMimeTypeMap.put(".xltm", "application/vnd.ms-excel.template.macroEnabled.12");
		extensionToMimeTypeMap.put(".xltx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.template");
		extensionToMimeTypeMap.put(".xlw", "application/vnd.ms-excel");
		// Several XML-based suffixes, including ".xml", ".xsd", ".xsl", ".xslt", ".wsdl" and
		// ".dtd", share "text/xml" rather than having separate types.
		extensionToMimeTypeMap.put(".xml", "text/xml");
		extensionToMimeTypeMap.put(".xof", "x-world/x-vrml");
		extensionToMimeTypeMap.put(".xpm", "image/x-xpixmap");
		extensionToMimeTypeMap.put(".xps", "application/vnd.ms-xpsdocument");
		extensionToMimeTypeMap.put(".xsd", "text/xml");
		extensionToMimeTypeMap.put(".xsf", "text/xml");
		extensionToMimeTypeMap.put(".xsl", "text/xml");
		extensionToMimeTypeMap.put(".xslt", "text/xml");
		extensionToMimeTypeMap.put(".xsn", "application/octet-stream");
		extensionToMimeTypeMap.put(".xtp", "application/octet-stream");
		extensionToMimeTypeMap.put(".xwd", "image/x-xwindowdump");
		// The key is lower-case ".z", so a name ending in upper-case ".Z" finds no entry and gets
		// "application/octet-stream".
		extensionToMimeTypeMap.put(".z", "application/x-compress");
		extensionToMimeTypeMap.put(".zip", "application/x-zip-compressed");

	}

	/**
	 * Decides from the name alone and never opens the file, so the path need not exist on disk. A
	 * null filePath makes the File constructor throw NullPointerException before any lookup. An
	 * empty string gives an empty name, no dot, and therefore the fallback type.
	 */
	public static String getFileMimeType(String filePath) {

		// Wrapping the string in File lets the platform's separator rules split the path;
		// constructing it and calling getName touch no file system state.
		File file = new File(filePath);

		// Taking the name first discards every directory component, so a dot inside a folder name
		// is not mistaken for the extension. For "/etc/ssl.d/cacert" the name is "cacert", which
		// has no dot, so the result is "application/octet-stream" rather than a lookup of
		// ".d/cacert".
		String fileName = file.getName();

		// The last dot is used, so only the final suffix counts: "backup.tar.gz" gives ".gz" and
		// "application/x-gzip", never ".tar.gz". A name that starts with a dot, such as
		// ".profile", gives index 0, so the whole name becomes the candidate key and, being absent
		// from the table, falls back.
		int lIndexTmp = fileName.lastIndexOf('.');

		// -1 means the name has no dot at all, as in "README" or an empty name. Returning here
		// keeps a negative index away from substring, which would otherwise throw
		// StringIndexOutOfBoundsException.
		if (lIndexTmp < 0) {
			return "application/octet-stream";
		}

		// The substring keeps the dot so it matches the dot-prefixed keys: in "root.crt" the last
		// dot is at index 4, and substring(4) is ".crt". A trailing dot, as in "file.", yields
		// just ".", which is not a key.
		String extension = fileName.substring(lIndexTmp);

		// Map.get matches with equals, so the match is exact and case-sensitive; the extension is
		// not trimmed or lower-cased first. Traced: ".crt" returns "application/x-x509-ca-cert",
		// while ".CRT" returns null.
		String mimeType = extensionToMimeTypeMap.get(extension);

		// null means the extension is not in the table, because every stored value is a non-null
		// literal. Such names, like "data.xyz", get the same generic binary type as names without
		// a dot. A caller therefore cannot tell an unknown suffix from one mapped explicitly to
		// "application/octet-stream", such as ".exe".
		if (null == mimeType) {
			return "application/octet-stream";
		} else {
			// The returned value is the exact string stored in the table for that key, with no
			// parameters such as a charset added.
			return mimeType;
		}

	}

}
