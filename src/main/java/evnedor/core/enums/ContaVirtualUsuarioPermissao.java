/*
 * Three permission levels for a virtual account, stored by ordinal; get returns null for any code
 * outside 0 to 2.
 */
package evnedor.core.enums;

public enum ContaVirtualUsuarioPermissao {
    SEM_ACESSO,
    PODE_VISUALIZAR,
    ADMINISTRADOR;

    public static ContaVirtualUsuarioPermissao get(int value) {
        for (ContaVirtualUsuarioPermissao cvut : ContaVirtualUsuarioPermissao.values())
            if (value == cvut.ordinal()) return cvut;
        return null;
    }
}
