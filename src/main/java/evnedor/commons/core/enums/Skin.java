/*
 * Lists the app skins as an enum in which each constant is either a base, with no parent, or a
 * child that names an earlier base as its parent. Every constructor call ends in the six-argument
 * constructor, which stores the fields and registers the constant in its base's family list. Enum
 * declaration order therefore fixes both the ordinals and the order of that list. Children leave
 * the alerts user and the package name null and read the alerts user through their parent.
 * isEvneDor walks the parent chain to its root, and get maps an ordinal back to a constant.
 */
package evnedor.commons.core.enums;

import java.util.ArrayList;
import java.util.List;

public enum Skin {
    /**
     * This is a base: its parent is null, so it is the first entry of its own family list, and its
     * alerts user value is the one its children inherit.
     */
    CLIP_ESCOLA(99L, "evnedor.android","https://play.google.com/store/apps/details?id=evnedor.android","https://itunes.apple.com/us/app/evnedor/id1061679567?l=pt&ls=1&mt=8"),
    
    CLIP_CAMPUS(16718L, "evnedor.android.clipcampus","https://play.google.com/store/apps/details?id=evnedor.android.clipcampus","https://itunes.apple.com/us/app/clipcampus-app/id1288674382?l=pt&ls=1&mt=8"),
    
    REDE_ICM(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redeicm", null),

    RED_BALLOON(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redballoon", "https://itunes.apple.com/us/app/red-balloon/id1289800208?l=pt&ls=1&mt=8"),

    // Tester App
    CLIP_ESCOLA_TESTER(CLIP_ESCOLA, null, null, "https://play.google.com/store/apps/details?id=evnedor.android.tester", "https://itunes.apple.com/us/app/evnedor-tester/id1260727261?l=pt&ls=1&mt=8", true),
    /**
     * The tester, beta and RC constants use the six-argument constructor with testerApp true;
     * every other constant gets false.
     */
    CLIP_CAMPUS_TESTER(CLIP_CAMPUS, null, null, "https://play.google.com/store/apps/details?id=evnedor.android.campustester", null, true),
    
    TEDDY_BEAR(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.teddybear", "https://itunes.apple.com/us/app/teddy-bear-school/id1351365417?l=pt&ls=1&mt=8"),
    
    MATHEMA(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.grupomathema", null),
    
    /**
     * Both store links are null here, so getPlayStoreLink and getiTunesLink return null for this
     * skin.
     */
    CNA(CLIP_ESCOLA, null, null),
    
    MERCES(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.merces", "https://itunes.apple.com/us/app/merc%C3%AAs/id1450946503?l=pt&ls=1&mt=8"),
    
    CAMINHO_DO_SABER(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.caminhodosaberconexao", "https://itunes.apple.com/us/app/cs-conex%C3%A3o/id1458766657?l=pt&ls=1&mt=8"),
    
    SERVITA(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.servitareginapacis", "https://itunes.apple.com/us/app/servita/id1455375607?l=pt&ls=1&mt=8"),
    
    SINGULAR(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.colegiosingular", "https://apps.apple.com/us/app/singularapp/id1465990636?l=pt&ls=1"),

    REDE_SALVATORIANA(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.ieassistenciasocial","https://apps.apple.com/us/app/rede-salvatoriana/id1468151275?l=pt&ls=1"),
    
    THE_JOY_SCHOOL(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.thejoyschool",null),

    ESCOLA_TECNICA_GERACAO(CLIP_CAMPUS, "https://play.google.com/store/apps/details?id=evnedor.android.escolatecnicageracao", "https://apps.apple.com/us/app/t%C3%A9cnica-gera%C3%A7%C3%A3o/id1469246575?l=pt&ls=1"),

    UNISOCIESC(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.unisociesc", "https://apps.apple.com/us/app/eiu-conecta/id1365053661?l=pt&ls=1&mt=8"),

    LANGUAGE_IN_LIFE(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redelanguageinlife", "https://apps.apple.com/us/app/clip-language/id1475547447?l=pt&ls=1"),

    REDE_ADVENTISTA_SC(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redeadventistasc", "https://apps.apple.com/us/app/educa%C3%A7%C3%A3o-adventista-sc/id1478898519?l=pt&ls=1"),
    
    REDE_BAGOZZI(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redebagozzi", "https://apps.apple.com/us/app/bagozzi/id1479724799?l=pt&ls=1"),
    
    COLEGIO_ANTARES(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.colegioantares", "https://apps.apple.com/us/app/col%C3%A9gio-antares/id1482400927?l=pt&ls=1"),
    
    REDE_SALESIANA_BRASIL(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redesalesianabrasil", "https://apps.apple.com/us/app/rede-salesiana-brasil/id1492998204?l=pt&ls=1"),
    
    REDE_CONHECER_EDUCACIONAL(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redeconhecereducacional", null),

    COLEGIO_MAXX(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.colegiomaxx", "https://apps.apple.com/us/app/col%C3%A9gio-maxx/id1488006812?l=pt&ls=1"),

    ESCOLA_ONE_WAY(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.escolaoneway", "https://apps.apple.com/us/app/agenda-one-way/id1499647455?l=pt&ls=1"),

    GET_WISE(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.getwise", null),

    COLEGIO_SOPHOS(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.colegiosophos", "https://apps.apple.com/us/app/col%C3%A9gio-sophos-app/id1500781345?l=pt&ls=1"),

    // Beta
    CLIP_ESCOLA_BETA(CLIP_ESCOLA, null, null, null, null, true),
    CLIP_CAMPUS_BETA(CLIP_CAMPUS, null, null, null, null, true),

    // RC
    CLIP_ESCOLA_RC(CLIP_ESCOLA, null, null, null, null, true),
    CLIP_CAMPUS_RC(CLIP_CAMPUS, null, null, null, null, true),

    REDE_PASTOR_DOHMS(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redepastordohms", "https://apps.apple.com/us/app/c-e-m-pastor-dohms/id1534771144"),
    
    REDE_VISAO(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.rededeensinovisao", "https://apps.apple.com/us/app/rede-de-ensino-vis%C3%A3o/id1550108372"),
    
    COLEGIO_TABLEAU(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.colegiotableautaubate", "https://itunes.apple.com/us/app/col%C3%A9gio-tableau-taubat%C3%A9/id1464025672?l=pt&ls=1&mt=8"),
    
    REDE_APER(CLIP_ESCOLA, "https://play.google.com/store/apps/details?id=evnedor.android.redeaper", "https://apps.apple.com/us/app/rede-ressurrei%C3%A7%C3%A3o/id1552049380"),

    // Skins reservadas
    RESERVADO_35(CLIP_ESCOLA, null, null),
    /**
     * Reserved names match their ordinals: RESERVADO_35 sits at ordinal 35 because 35 constants
     * precede it, so get(35) returns it. Inserting a constant anywhere earlier shifts every later
     * ordinal.
     */
    RESERVADO_36(CLIP_ESCOLA, null, null),
    RESERVADO_37(CLIP_ESCOLA, null, null),
    RESERVADO_38(CLIP_ESCOLA, null, null),
    RESERVADO_39(CLIP_ESCOLA, null, null),
    RESERVADO_40(CLIP_ESCOLA, null, null);



    /**
     * This is null for the two bases. Children only ever point at a base, so one step up always
     * reaches the root.
     */
    private final Skin parent;
    /**
     * Only the two bases set this value; every child passes null and reads the value through its
     * parent.
     */
    private final Long usuarioPadraoAlertas;
    /**
     * This is null for children built with the three-argument constructor and for the tester, beta
     * and RC constants, since all of them pass null here.
     */
    private final String packageName;
    private final String playStoreLink;
    private final String iTunesLink;
    private final boolean testerApp;
    /**
     * The list is filled during construction: a base adds itself first, and each child then
     * appends itself to its parent's list. So CLIP_ESCOLA's list holds CLIP_ESCOLA followed by its
     * children in declaration order, while a child's own list stays empty.
     */
    private final List<Skin> baseSkinWithChilds = new ArrayList<>();

    /**
     * Construtor usado para as skins da matriz
     */
    Skin(Long usuarioPadraoAlertas, String packageName, String playStoreLink, String iTunesLink) {
        this(null, usuarioPadraoAlertas, packageName, playStoreLink, iTunesLink);
    }

    /**
     * Construtor usado para as skins filhas, que não possuem aplicativos novos
     */
    Skin(Skin parent, String playStoreLink, String iTunesLink) {
        // Children of this kind get no alerts user of their own, no package name, and testerApp
        // false.
        this(parent, null, null, playStoreLink, iTunesLink, false);
    }

    /**
     * Construtor usado para as skins filhas, que possuem aplicativos novos
     */
    Skin(Skin parent, Long usuarioPadraoAlertas, String packageName, String playStoreLink, String iTunesLink) {
        this(parent, usuarioPadraoAlertas, packageName, playStoreLink, iTunesLink, false);
    }

    /**
     * Construtor invocado pelos demais construtores, é aqui que a herança é estabelecida
     */
    Skin(Skin parent, Long usuarioPadraoAlertas, String packageName, String playStoreLink, String iTunesLink, boolean testerApp) {
        this.parent = parent;
        this.usuarioPadraoAlertas = usuarioPadraoAlertas;
        this.packageName = packageName;
        this.playStoreLink = playStoreLink;
        this.iTunesLink = iTunesLink;
        this.testerApp = testerApp;

        // Registering in the parent's list works because Java builds enum constants in declaration
        // order, so the parent already exists when a child is constructed.
        if (parent != null) {
            parent.baseSkinWithChilds.add(this);
        } else {
            this.baseSkinWithChilds.add(this);
        }
    }

    /**
     * A base é o parente da skin ou, se não houver, a própria skin
     * @return Skin
     */
    public Skin getBase() {
        // This returns the direct parent, not the root. Since only bases serve as parents, that
        // parent is the root: RED_BALLOON gives CLIP_ESCOLA, and CLIP_ESCOLA gives itself.
        return parent != null ? parent : this;
    }

    /**
     * Obtém o parente
     * @return Skin
     */
    public Skin getParent() {
        return parent;
    }

    /**
     * Obtém o link para a play store
     * @return String
     */
    public String getPlayStoreLink() {
        return playStoreLink;
    }

    /**
     * Obtém o link para o iTunes
     * @return String
     */
    public String getiTunesLink() {
        return iTunesLink;
    }

    /**
     * Obtém o usuário padrão para alertas, herdado do parente quando não definido
     * @return long
     */
    public long getUsuarioPadraoAlertas() {
        // Unboxes the skin's own value or asks the parent. REDE_ICM has no value, so it returns
        // CLIP_ESCOLA's 99. Only bases hold a value, so the recursion ends at most one level up.
        return usuarioPadraoAlertas != null ? usuarioPadraoAlertas : parent.getUsuarioPadraoAlertas();
    }

    /**
     * Verifica se a skin é, ou possui como parente, a CLIP_ESCOLA
     * @return boolean
     */
    public boolean isEvneDor() {
        // Recurses to the root and compares it with CLIP_ESCOLA. For example, CLIP_CAMPUS_TESTER
        // climbs to CLIP_CAMPUS, which is not CLIP_ESCOLA, so the result is false, while any child
        // of CLIP_ESCOLA gives true.
        return (parent != null) ? parent.isEvneDor() : this.equals(Skin.CLIP_ESCOLA);
    }

    /**
     * Método para identificar se a skin é um tester
     * @return boolean
     */
    public boolean isTesterApp() {
        return testerApp;
    }

    /**
     * Obtém uma lista com a skin âncora e todas as suas filhas
     * @return List<Skin>
     */
    public List<Skin> getBaseSkinWithChilds() {
        // Returns the stored list itself. For a child that list is empty, so a child's full family
        // comes from getBase().getBaseSkinWithChilds().
        return baseSkinWithChilds;
    }

    /**
     * The package name is null for every child except those built with the five-argument child
     * constructor.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Obtém a skin através do valor ordinal
     * @return Skin
     */
    public static Skin get(int valor) {
        // A linear scan over values(): an ordinal from 0 to 40 returns that constant, while any
        // other value, such as -1 or 41, ends the loop and returns null.
        for (Skin skin : Skin.values()) {
            if (valor == skin.ordinal()) {
                return skin;
            }
        }
        return null;
    }
}
