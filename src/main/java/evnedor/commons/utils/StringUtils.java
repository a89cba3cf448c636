package evnedor.commons.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;

/**
 * String Utils.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Matched against the lowercased scheme in getUrlStart, so entries must stay lowercase.
     */
    private static final List<String> supportedSchemes = Arrays.asList("http", "https", "ftp");

    /**
     * Hex String from byte array.
     */
    public static String binToHex(byte[] bin) {
        if (bin == null) {
            return null;
        }
        // Writes lowercase hex, two chars per byte.
        return new String(Hex.encodeHex(bin));
    }

    /**
     * Byte array from Hex String.
     *
     * @throws DecoderException se a string não for hexadecimal válida.
     */
    public static byte[] hexToBin(String hex) throws DecoderException {
        if (hex == null) {
            return null;
        }
        // An odd length or a non-hex char raises DecoderException.
        return Hex.decodeHex(hex.toCharArray());
    }

    /**
     * Retorna true se uma string é hexadécimal
     */
    public static boolean isHex(String s) {
        // A null s throws here. The empty string counts as hex, and odd lengths are rejected since
        // two digits form one byte.
        if ((s.length() & 1) != 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bytes de uma string codificada com Base64.
     */
    public static byte[] base64ToBin(String str) {
        return Base64.decodeBase64(str);
    }

    /**
     * Bytes de uma string codificada com Base64.
     */
    public static byte[] base64ToBin(byte[] str) {
        return Base64.decodeBase64(str);
    }

    /**
     * String Base64 a partir de um array de bytes.
     */
    public static byte[] binToBase64(byte[] bin) {
        return Base64.encodeBase64(bin);
    }

    /**
     * String Base64 a partir de um array de bytes.
     */
    public static String binToBase64String(byte[] bin) {
        return Base64.encodeBase64String(bin);
    }

    /**
     * String Base64 a partir de uma string UTF-8.
     */
    public static String encodeBase64(String src) {
        if (src == null) {
            return null;
        }
        return Base64.encodeBase64String(src.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Remove caracteres de controle, o espaço não separável e caracteres acima de 0xFF.
     */
    public static String filtraCaracteres(String in) {
        if (in != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < in.length(); i++) {
                char c = in.charAt(i);
                // Keeps chars 32 through 255 except 160. Tab, newline and CR are dropped, while
                // 127 through 159 are kept.
                if (c >= 32 && c <= 255 && c != 160) {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Retorna uma string contendo apenas o caracterer '-' e números.
     *
     * @param in        String de entrada.
     * @param emptyNull Se true, retorna null ao invés de string vazia quando in é null ou uma string vazia.
     */
    public static String filtraNumeros(String in, boolean emptyNull) {
        // emptyNull applies only to null or blank input. Input without digits, such as "abc",
        // still returns "".
        String emptyStr = emptyNull ? null : "";

        if (in == null) {
            return emptyStr;
        }
        in = in.trim();
        if (in.length() == 0) {
            return emptyStr;
        }

        StringBuilder ret = new StringBuilder();
        int i = 0;
        // A '-' is kept only as the first char after trimming; later ones are dropped. So " -12-3"
        // gives "-123", and "-" alone gives "-".
        if (in.charAt(0) == '-') {
            ret.append('-');
        }
        while (i < in.length()) {
            char c = in.charAt(i);
            if (c >= '0' && c <= '9') {
                ret.append(c);
            }
            i++;
        }
        return ret.toString();
    }

    /**
     * Retorna uma string contendo apenas números.
     */
    public static String filtraNumeros(String in) {
        return filtraNumeros(in, false);
    }

    /**
     * Unlike the String overload, null here returns null, not "". Any other object goes through
     * its toString.
     */
    public static String filtraNumeros(Object in) {
        if (in == null) {
            return null;
        }
        return filtraNumeros("" + in);
    }

    /**
     * Retorna uma string com apenas números e letras.
     */
    public static String filtraLetrasNumeros(String in) {
        if (in == null) {
            return null;
        }
        return in.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Limita tamanho de uma string, fazendo um TRIM antes.
     */
    public static String trim(String in, int size) {
        return trim(in, size, null);
    }

    /**
     * Limita tamanho de uma string, fazendo um TRIM antes.
     *
     * @param sufix se diferente de null. E' colocado no final da string em caso de truncamento.
     */
    public static String trim(String in, int size, String sufix) {
        if (in == null) {
            return null;
        }

        in = in.trim();
        // The cut result is trimmed again, so it may be shorter than size, and the suffix makes it
        // longer: trim("abc def", 4, "...") gives "abc...". A negative size makes substring throw.
        if (in.length() > size) {
            in = in.substring(0, size).trim();
            if (sufix != null) {
                in += sufix;
            }
        }
        return in;
    }

    /**
     * @return retorna True se contém letras.
     */
    public static boolean containsLetters(CharSequence cs) {
        if (isEmpty(cs)) {
            return false;
        }
        int cc = cs.length();
        for (int i = 0; i < cc; i++) {
            // Character.isLetter accepts any Unicode letter, not only ASCII.
            if (Character.isLetter(cs.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return retorna True se contém números.
     *
     */
    public static boolean containsNumbers(CharSequence cs) {
        if (isEmpty(cs)) {
            return false;
        }
        int cc = cs.length();
        for (int i = 0; i < cc; i++) {
            if (Character.isDigit(cs.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return retorna True se contém números e letras.
     */
    public static boolean containsLettersAndNumbers(CharSequence cs) {
        return (containsLetters(cs) && containsNumbers(cs));
    }

    /**
     * Converte texto para ser exibido em pagina HTML, convertendo caracteres especias para &xxx;
     */
    public static String toHtml(String str, boolean trataLink) {
        boolean lastEspace = false;

        if (str == null) {
            return null;
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Runs of spaces alternate ' ' and "&nbsp;" so the browser keeps them: three spaces
            // become " &nbsp; ". The second space of each pair skips the switch through continue.
            if (c == ' ') {
                if (lastEspace) {
                    out.append("&nbsp;");
                    lastEspace = false;
                    continue;
                } else {
                    lastEspace = true;
                }
            } else {
                lastEspace = false;
            }
            switch (c) {
                case '\n':
                case '\f':
                    out.append("<br>");
                    break;
                case '\t':
                    out.append("&nbsp; &nbsp; &nbsp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '\b':
                case 31: // Unit separator
                case 11: // Line tabulation
                case 13:
                    // Ignora
                    break;
                case ':':
                    if (trataLink) {
                        // Trata URL...
                        int startUrl = getUrlStart(str, i);
                        if (startUrl >= 0) {
                            // Pega URL para handle
                            int endUrl = getEndOfLink(str, i + 3);
                            if (endUrl > 0) {
                                String url = str.substring(startUrl, endUrl);
                                // Removes the scheme letters already copied one by one through the
                                // default case. There are i - startUrl of them, e.g. 4 for "http",
                                // so the link takes their place.
                                out.delete(out.length() - (i - startUrl), out.length());
                                addLink(out, url, url);
                                // The loop's i++ then brings i to endUrl, the first char after the
                                // URL.
                                i = endUrl - 1; // Pula URL
                                break;
                            }
                        }
                    }
                // There is no break above, so when no link is found the ':' falls through and is
                // copied as is.
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Both url and title are appended as given; any escaping is left to the caller.
     */
    public static void addLink(StringBuilder out, String url, String title) {
        out.append("<a href=\"");
        out.append(url);
        out.append("\" target=\"about-blank\">");
        out.append(title);
        out.append("</a>");
    }


    /**
     * Retorna todos os links em uma string.
     */
    public static List<String> getLinks(String str) {
        List<String> list = new ArrayList<>();
        if (str != null) {
            int i = 0;
            while (i < str.length()) {
                if (str.charAt(i) == ':') {
                    // Trata URL...
                    int startUrl = getUrlStart(str, i);
                    if (startUrl >= 0) {
                        // Pega URL para handle
                        int endUrl = getEndOfLink(str, i + 3);
                        // Requires at least one char after "://". The i++ below also steps over
                        // the char at endUrl, which ended the scan and is not a URL char.
                        if (endUrl > i + 3) {
                            String url = str.substring(startUrl, endUrl);
                            list.add(url);
                            i = endUrl; // Pula URL
                        }
                    }

                }
                i++;
            }
        }
        return list;
    }

    public static int getEndOfLink(String str, int start) {
        int end = start;
        while (end < str.length() && isUrlChar(str, end)) {
            end++;
        }
        return end;
    }

    private static boolean isUrlChar(String str, int pos) {
        char c = str.charAt(pos);
        switch (c) {
            case '=':
            case '/':
            case '_':
            case '?':
            case '#':
            case '+':
            case '-':
            case '%':
            case '&':
                return true;
            case '.':
            case ',':
            case ':':
                // Só faz parte da URL se seguido de outro caractere de URL
                int p = pos + 1;
                return p < str.length() && isUrlChar(str, p);
            default:
                return Character.isLetterOrDigit(c);
        }
    }

    private static int getUrlStart(String str, int p) {
        if (str.length() > p + 3) {
            int ps = str.charAt(p + 1);
            if (ps != '/') {
                return -1;
            }
            ps = str.charAt(p + 2);
            if (ps != '/') {
                return -1;
            }
            int i = p - 1;
            while (i >= 0 && Character.isLetter(str.charAt(i))) {
                i--;
            }
            // p - i is the scheme length plus one, so this requires at least two letters.
            if (p - i >= 3) {
                String s = str.substring(i + 1, p);
                if (supportedSchemes.contains(s.toLowerCase())) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Compare de Strings TOLERANTE a NULL.
     */
    public static int compareTo(String s1, String s2) {
        // null sorts before a non-empty string, by minus that string's length. null and "" compare
        // as 0.
        if (s1 == null && s2 == null) {
            return 0;
        }
        if (s1 == null) {
            return 0 - s2.length();
        }
        if (s2 == null) {
            return 0 + s1.length();
        }
        return s1.compareTo(s2);
    }

    /**
     * Compare de Strings TOLERANTE a NULL.
     */
    public static int compareIgnoreCase(String s1, String s2) {
        // Same null rules as compareTo.
        if (s1 == null && s2 == null) {
            return 0;
        }
        if (s1 == null) {
            return 0 - s2.length();
        }
        if (s2 == null) {
            return 0 + s1.length();
        }
        return s1.compareToIgnoreCase(s2);
    }

    /**
     * Codifica um parâmetro de URL em UTF-8.
     */
    public static String encodeUrlParam(String src) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+'. UTF-8 is always present in
            // Java, so the catch is not reached in practice.
            return URLEncoder.encode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>
     * Check if a CharSequence ends with any of the provided case-insensitive
     * suffixes.
     * </p>
     * <p>
     * <pre>
     * StringUtils.endsWithAnyIgnoreCase(null, null)      = false
     * StringUtils.endsWithAnyIgnoreCase(null, new String[] {"abc"})  = false
     * StringUtils.endsWithAnyIgnoreCase("abcxyz", null)     = false
     * StringUtils.endsWithAnyIgnoreCase("abcxyz", new String[] {""}) = true
     * StringUtils.endsWithAnyIgnoreCase("abcxyz", new String[] {"xyz"}) = true
     * StringUtils.endsWithAnyIgnoreCase("abcXYZ", "def", "XYZ") = true
     * StringUtils.endsWithAnyIgnoreCase("abcXYZ", "def", "xyz") = true
     * </pre>
     * <p>
     * </p>
     * <p>
     * Case-insensitive.
     *
     * @param sequence       the CharSequence to check, may be null
     * @param searchStrings the case-insensitive CharSequences to find, may be empty or contain {@code null}
     * @return true if the input {@code sequence} is not empty and ends in any of the provided case-insensitive {@code searchStrings}.
     */
    public static boolean endsWithAnyIgnoreCase(final CharSequence sequence, final CharSequence... searchStrings) {
        // An empty sequence gives false even against "".
        if (isEmpty(sequence) || ArrayUtils.isEmpty(searchStrings)) {
            return false;
        }
        for (final CharSequence searchString : searchStrings) {
            if (endsWithIgnoreCase(sequence, searchString)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Converte a string para maiúsculas e remove os acentos.
     */
    public static String acertaCampoDolar(String s) {
        return acertaCampoDolar(s, -1);
    }

    /**
     * Converte a string para maiúsculas e remove os acentos.
     * Se size for maior ou igual a zero, limita a string a size caracteres.
     */
    public static String acertaCampoDolar(String s, int size) {
        if (s == null) {
            return null;
        }
        // toUpperCase uses the default locale; removeAcento then maps the accented capitals.
        s = removeAcentos(s.toUpperCase());
        // The overload's -1, or any negative size, means no limit.
        if (size >= 0 && s.length() > size) {
            s = s.substring(0, size);
        }
        return s;
    }

    /**
     * Remove todos os acentos de uma string.
     */
    public static String removeAcentos(String palavra) {
        if (palavra == null) {
            return null;
        }
        StringBuilder semAcento = new StringBuilder(palavra.length());
        for (int i = 0; i < palavra.length(); i++) {
            semAcento.append(removeAcento(palavra.charAt(i)));
        }
        return semAcento.toString();
    }

    /**
     * Retorna true se o número informado for um CPF ou CNPJ válido.
     * Com mais de 11 dígitos é validado como CNPJ, senão como CPF.
     */
    public static boolean isCpfOrCnpj(String numero) {
        // filtraNumeros returns "" for null, so null is simply invalid. Up to 11 chars goes to the
        // CPF check, which then requires exactly 11. A leading '-' kept by filtraNumeros counts in
        // the length.
        numero = filtraNumeros(numero);
        if (numero.length() > 11) {
            return isCnpjValid2(numero);
        } else {
            return isCpfValid2(numero);
        }
    }

    /**
     * Verifica um CPF informado, retornando true se o mesmo é válido. Pode ser passado com
     * ou sem pontos e traço.
     *
     * @return true in case of valid CPF or false otherwise.
     */
    public static boolean isCpfValid(String cpf) {
        cpf = filtraNumeros(cpf);
        return isCpfValid2(cpf);
    }

    /**
     * Expects exactly 11 digits, the last two being check digits. Strings of one repeated digit
     * are rejected by name, because their check digits work out.
     */
    private static boolean isCpfValid2(String numero) {
        if (numero.length() != 11) {
            return false;
        }
        if (numero.equals("00000000000")
                || numero.equals("11111111111")
                || numero.equals("22222222222")
                || numero.equals("33333333333")
                || numero.equals("44444444444")
                || numero.equals("55555555555")
                || numero.equals("66666666666")
                || numero.equals("77777777777")
                || numero.equals("88888888888")
                || numero.equals("99999999999")) {

            return false;
        }
        StringBuilder dig = new StringBuilder();
        for (int i = 0; i <= 1; i++) {
            float d = 0F;
            for (int p = i; p <= i + 8; p++) {
                // Weights run from 10 down to 2 over digits i..i+8, so the second pass also covers
                // the first check digit. Subtracting 48 turns '0'..'9' into 0..9, and the factor
                // 10 turns, e.g., a weighted sum of 162 into 1620.
                d += (numero.charAt(p) - 48) * (10 + i - p) * 10F;
            }
            // This is d mod 11, exact in float since d is at most 9 * 54 * 10 = 4860. For 1620 it
            // gives 1620 - 11 * 147 = 3, so the check digit must be 3.
            d -= (11 * (int) (d / 11));
            // A remainder of 10 is not a single digit, so it maps to 0.
            if (d == 10F) {
                dig.append("0");
            } else {
                dig.append((int) d);
            }
        }
        // The two computed digits must equal positions 9 and 10.
        return dig.toString().equals(numero.substring(9, 11));
    }

    /**
     * Verifica um CNPJ informado, retornando true se o mesmo é válido. Pode ser passado com
     * ou sem pontos, traço e barra.
     *
     * @return true in case of valid CNPJ or false otherwise.
     */
    public static boolean isCnpjValid(String cnpj) {
        cnpj = filtraNumeros(cnpj);
        return isCnpjValid2(cnpj);
    }

    /**
     * Expects exactly 14 digits; strings of one repeated digit are rejected before any arithmetic.
     */
    private static boolean isCnpjValid2(String cnpj) {
        if (cnpj.length() != 14) {
            return false;
        }
        if (cnpj.equals("00000000000000")
                || cnpj.equals("11111111111111")
                || cnpj.equals("22222222222222")
                || cnpj.equals("33333333333333")
                || cnpj.equals("44444444444444")
                || cnpj.equals("55555555555555")
                || cnpj.equals("66666666666666")
                || cnpj.equals("77777777777777")
                || cnpj.equals("88888888888888")
                || cnpj.equals("99999999999999")) {
            return false;
        }
        try {
            int soma = 0, dig;
            int mult = 2;
            // Weights 2..9 repeat from the right over the first 12 digits. The second pass covers
            // 13, including the first check digit.
            for (int i = 11; i >= 0; i--) {
                soma += (cnpj.charAt(i) - 48) * mult;
                if (++mult == 10) {
                    mult = 2;
                }
            }
            dig = soma % 11;
            // A remainder of 0 or 1 gives check digit '0', any other gives 11 - remainder, e.g. 4
            // gives '7'.
            char digA = ((dig == 0) || (dig == 1)) ? '0' : (char) ((11 - dig) + 48);
            soma = 0;
            mult = 2;
            for (int i = 12; i >= 0; i--) {
                soma += (cnpj.charAt(i) - 48) * mult;
                if (++mult == 10) {
                    mult = 2;
                }
            }
            dig = soma % 11;
            char digB = ((dig == 0) || (dig == 1)) ? '0' : (char) ((11 - dig) + 48);
            return digA == cnpj.charAt(12) && digB == cnpj.charAt(13);
        } catch (InputMismatchException erro) {
            return false;
        }
    }

    /**
     * Verifica se um email é válido.
     *
     * @return True se validou.
     */
    public static boolean isEmailValid(String email) {
        if (isBlank(email)) {
            return false;
        }

        if (email.indexOf(' ') >= 0) {
            return false;
        }
        if (email.indexOf('/') >= 0) {
            return false;
        }
        if (email.indexOf('|') >= 0) {
            return false;
        }

        int x = email.indexOf('@');
        if (x < 0) {
            return false;
        }

        if (email.indexOf('@', x + 1) >= 0) {
            return false;
        }
        // Exactly one '@' is allowed, a '.' must follow it, and the address must not end in '.'.
        if (email.indexOf('.', x + 1) < 0) {
            return false;
        }
        if (email.lastIndexOf('.') == email.length() - 1) {
            return false;
        }
        return true;
    }

    /**
     * Only the listed letters are mapped; anything else, e.g. 'ß' or 'Æ', is returned unchanged.
     */
    private static char removeAcento(char c) {
        switch (c) {
            case 'Á':
            case 'À':
            case 'Ã':
            case 'Â':
            case 'Ä':
            case 'Å':
                return 'A';
            case 'Ç':
                return 'C';
            case 'É':
            case 'È':
            case 'Ë':
            case 'Ê':
                return 'E';
            case 'Í':
            case 'Ì':
            case 'Ï':
            case 'Î':
                return 'I';
            case 'Ñ':
                return 'N';
            case 'Ó':
            case 'Ò':
            case 'Ô':
            case 'Ö':
            case 'Õ':
                return 'O';
            case 'Ú':
            case 'Ù':
            case 'Ü':
            case 'Û':
                return 'U';
            case 'Ý':
                return 'Y';
            case 'á':
            case 'à':
            case 'ã':
            case 'â':
            case 'ä':
            case 'å':
                return 'a';
            case 'ç':
                return 'c';
            case 'é':
            case 'è':
            case 'ë':
            case 'ê':
                return 'e';
            case 'í':
            case 'ì':
            case 'ï':
            case 'î':
                return 'i';
            case 'ñ':
                return 'n';
            case 'ó':
            case 'ò':
            case 'ô':
            case 'ö':
            case 'õ':
                return 'o';
            case 'ú':
            case 'ù':
            case 'ü':
            case 'û':
                return 'u';
            case 'ý':
            case 'ÿ':
                return 'y';
        }
        return c;
    }

    /**
     * Metros para Km.
     *
     * @return Distância em km, ou em metros se menor que 1000.
     */
    public static String metersToDisplay(int distancia) {
        // 999 gives "999m"; 1500 gives NumberUtils.format(1.5) + "km".
        if (distancia >= 1000) {
            return NumberUtils.format(((double) distancia) / 1000) + "km";
        }
        return distancia + "m";
    }

    /**
     * Retorna true se str é igual a uma das strings em strs, ignorando maiúsculas.
     */
    public static boolean equalsSomeIgnoreCase(String str, String... strs) {
        for (String k : strs) {
            if (equalsIgnoreCase(str, k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retorna true se str é igual a uma das strings em strs..
     */
    public static boolean equalsSome(String str, String... strs) {
        // A null str matches a null entry; strs itself must not be null.
        for (String k : strs) {
            if (equals(str, k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retorna todos os objetos convertidos em texto separado pelo separador.
     * Se somente 1 objeto, não coloca separador.
     */
    public static <T> String toString(Collection<T> objs, StringConverter<T> conv, char separator) {
        StringBuilder sb = new StringBuilder();
        if (objs.size() > 0) {
            for (T obj : objs) {
                sb.append(conv.toString(obj));
                sb.append(separator);
            }
            // Removes the single trailing separator, so ["a", "b"] with ',' gives "a,b". An empty
            // collection gives "", and a null objs throws.
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }


    /**
     * Retorna todas as strings separadas por virgula.
     * Se somente 1 string, sem virgula.
     */
    public static String stringListToString(List<String> objs) {
        return stringListToString(objs, ',');
    }

    /**
     * Retorna todas as strings separadas pelo separador.
     * Se somente 1 string, sem separador.
     */
    private static String stringListToString(List<String> objs, char separator) {
        if (objs == null) {
            return null;
        }
        // null elements are written as "".
        return toString(objs, s -> s == null ? "" : s, separator);
    }

    /**
     * Retorna todas as longs separadas por virgula.
     * Se somente 1 long, sem virgula.
     */
    public static String longListToString(List<Long> values) {
        return longListToString(values, ',');
    }

    /**
     * Retorna todas as longs separadas pelo separador.
     * Se somente 1 long, sem separador.
     */
    private static String longListToString(List<Long> objs, char separator) {
        if (objs == null) {
            return null;
        }
        // null elements are written as "0".
        return toString(objs,
                l -> l != null ? l.toString() : "0",
                separator);
    }


    /**
     * Divide uma string em uma lista de string separados por virgula.
     */
    public static List<String> toStringList(String str) {
        return toStringList(str, ',');
    }

    /**
     * Divide uma string em uma lista de string separados pelo separador.
     */
    public static List<String> toStringList(String str, char separator) {
        List<String> values = null;
        if (str != null) {
            // lang3 split merges adjacent separators and drops empty tokens. So "a,,b" gives [a,
            // b], while "" or ",," give null instead of an empty list.
            String as[] = split(str, separator);
            if (as != null && as.length > 0) {
                // Arrays.asList is fixed-size: add and remove throw UnsupportedOperationException.
                values = Arrays.asList(as);
            }
        }
        return values;
    }

    /**
     * Compares two CharSequences, ignoring case, returning the index at which the CharSequences begin
     * to differ.
     * <p>
     * <pre>
     * StringUtils.indexOfDifferenceIgnoreCase(null, null) = -1
     * StringUtils.indexOfDifferenceIgnoreCase("", "") = -1
     * StringUtils.indexOfDifferenceIgnoreCase("", "abc") = 0
     * StringUtils.indexOfDifferenceIgnoreCase("abc", "") = 0
     * StringUtils.indexOfDifferenceIgnoreCase("abc", "abc") = -1
     * StringUtils.indexOfDifferenceIgnoreCase("ab", "abxyz") = 2
     * StringUtils.indexOfDifferenceIgnoreCase("abcde", "abxyz") = 2
     * StringUtils.indexOfDifferenceIgnoreCase("abcde", "xyz") = 0
     * </pre>
     *
     * @param cs1
     * the first CharSequence, may be null
     * @param cs2
     * the second CharSequence, may be null
     */
    public static int indexOfDifferenceIgnoreCase(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == cs2) {
            return -1;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            // Compares upper-cased chars. When one sequence is a prefix of the other, the shorter
            // length is returned, e.g. 2 for "ab" vs "ABxyz".
            if (Character.toUpperCase(cs1.charAt(i)) != Character.toUpperCase(cs2.charAt(i))) {
                break;
            }
        }
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return -1;
    }

    /**
     * Compara duas sequências a partir do final, ignorando maiúsculas e acentos, e retorna
     * o índice em cs1 onde elas começam a diferir, ou -1 se forem iguais.
     */
    public static int lastIndexOfDifferenceIgnoreCase(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == cs2) {
            return -1;
        }
        if (cs1 == null || cs2 == null) {
            return cs1 == null ? 0 : Math.max(cs1.length() - 1, 0);
        }
        int i;
        // i counts matching chars from the end. Upper-casing before removeAcento makes 'á' and 'A'
        // equal.
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (removeAcento(Character.toUpperCase(cs1.charAt(cs1.length() - i - 1))) !=
                    removeAcento(Character.toUpperCase(cs2.charAt(cs2.length() - i - 1)))) {
                break;
            }
        }
        // The result is an index into cs1: "abcd" vs "xcd" gives 1. When cs1 is a proper suffix of
        // cs2, as in "cd" vs "bcd", it gives 0, since -1 is kept for equal sequences.
        if (i < cs2.length() || i < cs1.length()) {
            return Math.max(cs1.length() - i - 1, 0);
        }
        return -1;
    }

    /**
     * Retorna um texto resumido em uma String.
     */
    public static <T> String abbreviate(List<T> objs, int size, StringConverter<T> conv) {
        StringBuilder sb = new StringBuilder();
        String lastText = "";
        // size is checked before each item, so the text can exceed size by one whole item plus
        // "...". Only consecutive repeats, ignoring case, are skipped.
        for (int i = 0; sb.length() < size && i < objs.size(); i++) {
            String text = conv.toString(objs.get(i));
            if (!text.equalsIgnoreCase(lastText)) {
                sb.append(text);
                sb.append(", ");
                lastText = text;
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing ", ".
            sb.delete(sb.length() - 2, sb.length());
        }

        // Adiciona "..."
        sb.append("...");
        // "..." is always appended, even when every item fit; an empty list gives "...".
        return sb.toString();
    }

    /**
     * Retorna um texto resumido em uma String, usando apenas a primeira palavra.
     */
    public static <T> String abbreviateWithFirstWord(List<T> objs, int size, StringConverter<T> conv) {
        StringBuilder sb = new StringBuilder();
        String lastText = "";
        // Same length and repeat rules as abbreviate, applied to first words.
        for (int i = 0; sb.length() < size && i < objs.size(); i++) {
            String text = WordUtils.firstWord(conv.toString(objs.get(i)));
            if (!text.equalsIgnoreCase(lastText)) {
                sb.append(text);
                sb.append(", ");
                lastText = text;
            }
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }

        // Adiciona "..."
        sb.append("...");
        return sb.toString();
    }


    /**
     * Retorna TRUE se valor informado for zero. Remove zeros a esquerda e compara.
     */
    public static boolean isZero(String str) {
        if (str == null) {
            return true;
        }
        str = str.trim();
        // Only leading zeros are removed, so "000" and "" count as zero, but "0.0", "-0" and "007"
        // do not.
        str = StringUtils.stripStart(str, "0");
        return str.length() == 0 || str.equals("0");
    }

    /**
     * Alinha a string a direita com 8 caracteres, completando com espaços.
     */
    public static String acertaChave(String str) {
        return acertaChave(str, 8);
    }

    /**
     * Alinha a string a direita com "size" caracteres, completando com espaços.
     */
    public static String acertaChave(String str, int size) {
        // lang3 leftPad does not truncate: strings longer than size come back unchanged, and null
        // stays null.
        return leftPad(str, size, ' ');
    }

    /**
     * Returns true if strings are equals ignoring case. If one of them are NULL, will
     * consider as an empty string.
     */
    public static boolean equalsIgnoreCaseWithNullEqualsBlank(String str1, String str2) {
        str1 = (str1 == null ? "" : str1);
        str2 = (str2 == null ? "" : str2);
        return equalsIgnoreCase(str1, str2);
    }

    /**
     * Retorna true se o primeiro caracter é 'S', 's' ou '1'.
     */
    public static boolean toBoolean(final String s) {
        boolean value = false;
        if (s != null && s.length() > 0) {
            char b = s.charAt(0);
            // Only the first char counts: "Sim" and "1" give true, while "true" and "N" give
            // false.
            if (b == 'S' || b == 's' || b == '1') {
                value = true;
            }
        }
        return value;
    }

    /**
     * Substitui todas as ocorrências de um texto em uma StringBuilder por um novo valor.
     */
    public static void replace(StringBuilder sb, String searchString, String replacement) {
        // An empty searchString is skipped, since it would match at every position.
        if (!isEmpty(sb) && !isEmpty(searchString) && replacement != null) {
            int pos = sb.indexOf(searchString);
            while (pos >= 0) {
                sb.replace(pos, pos + searchString.length(), replacement);
                // The search resumes after the inserted text, so a replacement that contains
                // searchString, like "a" to "aa", does not loop.
                pos = sb.indexOf(searchString, pos + replacement.length());
            }
        }
    }

    /**
     * Retorna a maior string lexicograficamente.
     */
    public static String max(String s1, String s2) {
        if (s1 == null) {
            return s2;
        }
        if (s2 == null) {
            return s1;
        }
        // Equal strings return s2. A null argument is ignored, and two nulls give null.
        if (s1.compareTo(s2) > 0) {
            return s1;
        } else {
            return s2;
        }
    }

    /**
     * Retorna a menor string lexicograficamente.
     */
    public static String min(String s1, String s2) {
        if (s1 == null) {
            return s2;
        }
        if (s2 == null) {
            return s1;
        }
        if (s1.compareTo(s2) < 0) {
            return s1;
        } else {
            return s2;
        }
    }

    /**
     * Compara duas strings ignorando espaços, acentos e maiúsculas. Se ambas são as mesmas, retorna TRUE.
     */
    public static boolean sameName(String str1, String str2) {
        // Two nulls compare equal; null and "" do not.
        str1 = StringUtils.removeAcentos(deleteWhitespace(str1));
        str2 = StringUtils.removeAcentos(deleteWhitespace(str2));
        return equalsIgnoreCase(str1, str2);
    }

    /**
     * Limita caracteres de uma string a somente "a-z", "A-Z", "0-9", "-", "_" e "."
     * Retirando todos os acentos e trocando caracteres invalidos para "_".
     * Também a limita a 255 caracteres.
     */
    public static String toFileName(String srcFileName) {
        // Accents are removed before the regex, so 'é' becomes 'e', not '_'. A null name throws.
        String fileName = removeAcentos(srcFileName.trim()).replaceAll("[^a-zA-Z0-9-_\\.]", "_");
        fileName = trim(fileName, 255);
        return fileName;
    }

    /**
     * Retira caracteres invalidos.
     */
    public static String limpaString(String in) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            char c1 = in.charAt(i);
            char c2 = limpaCaracter(c1);
            if (c2 != 0) {
                out.append(c2);
            }
        }
        return out.toString();
    }

    /**
     * Remove as ocorrências de "&#x0" da string.
     */
    public static String limpaXml(String str) {
        return StringUtils.remove(str, "&#x0");
    }

    /**
     * Usado para limpar nomes de arquivos.
     */
    public static String cleanFileName(String fileName) {
        if (fileName != null) {
            // The result can reach 103 chars with the "..." suffix.
            fileName = trim(limpaString(fileName), 100, "...");
        }
        // When nothing printable is left, the name is built from the current date.
        if (isBlank(fileName)) {
            fileName = DateUtils.formatFileName(new Date());
        }
        return fileName;
    }

    private static char limpaCaracter(char c1) {
        // Keeps printable ASCII ' ' to '~' and 'À' to 'ÿ'. Returning 0 means drop, so tab, newline
        // and Latin-1 symbols below 'À' vanish.
        if (c1 >= ' ' && c1 <= '~') {
            return c1;
        } else if (c1 >= 'À' && c1 <= 'ÿ') {
            return c1;
        }
        return 0;
    }

    /**
     * Retorna TRUE se valor informado não for zero. Remove zeros a esquerda e compara.
     */
    public static boolean isNotZero(String str) {
        return !isZero(str);
    }

    /**
     * Substitui caracteres Alpha números por X, preservando os demais.
     */
    public static String mascaraTexto(String original) {
        if (original == null) {
            return null;
        }
        // Only ASCII letters and digits are masked; accented letters and punctuation stay as they
        // are.
        return original.replaceAll("[a-zA-Z0-9]", "X");
    }

    /**
     * Usada para retornar um valor nunca null.
     */
    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }
}
