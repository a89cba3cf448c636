/*
 * Describes Google Drive file kinds by mimetype, URL path segment and importable file extensions,
 * and builds edit, preview and PDF-export URLs from a document id. Kinds can be looked up by
 * ordinal, by lowercase extension or by exact mimetype. Kinds without a URL path get no edit URL
 * and fall back to the uc?id form for preview and export.
 */
package evnedor.core.enums;

import java.util.Arrays;
import java.util.List;

public enum GoogleDriveFileType {

    DOCUMENTO("application/vnd.google-apps.document", "document", false,
            "docx", "doc", "odt", "html", "rtf", "txt"),

    PLANILHA("application/vnd.google-apps.spreadsheet", "spreadsheets", false,
            "xlsx", "xls", "ods", "csv", "tsv"),

    APRESENTACAO("application/vnd.google-apps.presentation", "presentation", true,
            "pptx", "ppt", "odp"),

    DESENHO("application/vnd.google-apps.drawing", "drawings", true,
            "wmf"),

    PDF("application/pdf", null, false, "pdf"),

    FORMULARIO("application/vnd.google-apps.form", "forms", false),

    PASTA("application/vnd.google-apps.folder", null, false);

    private final String mimetype;
    /**
     * Null for PDF and PASTA; decides between the path-based URL forms and the uc?id fallback.
     */
    private final String urlPath;
    /**
     * True for presentations and drawings, whose export URL ends in /export/pdf instead of using
     * the format query parameter.
     */
    private final boolean exportFormatAsPath;
    /**
     * A fixed-size list built from the varargs. FORMULARIO and PASTA have no extensions, so
     * getByFileExt never returns them.
     */
    private final List<String> extensions;

    GoogleDriveFileType(String mimetype, String urlPath,
                        boolean exportFormatAsPath, String... extensions) {

        this.mimetype = mimetype;
        this.urlPath = urlPath;
        this.exportFormatAsPath = exportFormatAsPath;
        this.extensions = Arrays.asList(extensions);
    }

    public String getMimetype() {
        return mimetype;
    }

    public static GoogleDriveFileType get(int value) {
        for (GoogleDriveFileType t : values()) {
            if (value == t.ordinal()) return t;
        }
        return null;
    }

    /**
     * Null when the id is null or the kind has no path, as for PDF.
     */
    public String getEditUrl(String googleDocId) {
        if (googleDocId == null || urlPath == null) return null;
        return "https://docs.google.com/" + urlPath + "/d/" + googleDocId + "/edit?rm=embedded";
    }

    public String getPreviewEmbeddedUrl(String googleDocId) {
        return getPreviewUrl(googleDocId,true);
    }

    public String getPreviewUrl(String googleDocId) {
        return getPreviewUrl(googleDocId,false);
    }

    /**
     * Forms open through viewform and other kinds through preview, and embedded adds
     * embedded=true. For example, DOCUMENTO with id abc gives document/d/abc/preview. Kinds
     * without a path ignore embedded.
     */
    private String getPreviewUrl(String googleDocId, boolean embedded) {
        if (googleDocId == null) return null;
        if (urlPath != null) {
            return "https://docs.google.com/" + urlPath + "/d/" + googleDocId +
                    (this == FORMULARIO? "/viewform" : "/preview") +
                    (embedded? "?embedded=true" : "");
        } else return "https://docs.google.com/uc?id=" + googleDocId + "#view=Fit&page=1";
    }

    /**
     * APRESENTACAO gives presentation/d/<id>/export/pdf, while DOCUMENTO gives
     * document/d/<id>/export?format=pdf.
     */
    public String getExportPdfUrl(String googleDocId) {
        if (googleDocId == null) return null;
        if (urlPath != null) {
            return "https://docs.google.com/" + urlPath + "/d/" + googleDocId +
                    "/export" + (exportFormatAsPath? "/pdf" : "?format=pdf");
        } else return "https://docs.google.com/uc?id=" + googleDocId;
    }

    /**
     * Lowercases the input with the default locale, and the extension must not include a dot. DOCX
     * finds DOCUMENTO, but .docx finds nothing.
     */
    public static GoogleDriveFileType getByFileExt(String ext) {
        if (ext == null) return null;
        String s = ext.toLowerCase();
        for (GoogleDriveFileType gdt : values()) {
            if (gdt.extensions.contains(s)) return gdt;
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive comparison; a null mimetype matches no kind and yields null.
     */
    public static GoogleDriveFileType getByMimetype(String mimetype) {
        for (GoogleDriveFileType gdt : values()) {
            if (gdt.getMimetype().equals(mimetype)) return gdt;
        }
        return null;
    }
}
