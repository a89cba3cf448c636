/*
 * Loads or edits one authorized third person for a student and turns the form into a save command.
 * onCreate reads the student data and, when editing, fills the fields and keeps the raw phone in
 * celular. carregaPaises then fetches the countries on a background thread, and mostraPaises, back
 * on the UI thread, picks a country and splits that phone into country and local number. A picked
 * photo is shrunk off the UI thread into foto. On save, validate checks the form, onBeforeSave
 * builds comando from the views on the UI thread, and broadcastSalvar sends that same intent, so
 * comando must be built before it is sent.
 */
package evnedor.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.adapter.CountryAdapter;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.Country;
import evnedor.android.utils.ImageUtils;
import evnedor.android.widget.CpfCnpjEditText;
import evnedor.android.widget.PhoneEditText;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.TerceiroPermissoes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

import timber.log.Timber;

/**
 * Cadastro da pessoa autorizada (terceiro) a retirar ou acompanhar o aluno. A página o abre com o
 * extra "params" (aluno, aluno_nome, criador_responsavel) e, na edição, "autorizacao" (id, nome,
 * cpf, email, celular, relacao, tipo, permissoes); salvar envia o comando TERCEIRO pelo serviço e
 * aguarda a resposta em getBroadcastTerceiro.
 */
public class TerceiroActivity extends CadastroActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "TerceiroActivity";

    /**
     * Request code given to the chooser in onFotoClick; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_FOTO = 1;

    /**
     * Lado, em pixels, da foto quadrada enviada
     */
    private static final int TAMANHO_FOTO = 320;

    private EditText edNome;
    private CpfCnpjEditText edCpf;
    private EditText edEmail;
    private Spinner spPais;
    private PhoneEditText edCelular;
    private EditText edRelacao;
    private Spinner spTipo;
    private CheckBox cbRetirar;
    private CheckBox cbAcompanhar;
    private ImageView ivFoto;

    /**
     * Stays 0 when the screen opens without an autorizacao extra, and goes unchanged into the save
     * command.
     */
    private long id;
    private long aluno;
    private long criadorResponsavel;
    /**
     * Celular da autorização em edição, separado do país quando a lista de países chega; se o
     * formulário não o pôde mostrar, é enviado de volta sem mudança
     */
    private String celular;
    /**
     * Null until a photo is picked; it is assigned only on the UI thread after the resize, and is
     * sent as the foto extra even when null.
     */
    private byte[] foto;
    /**
     * Null until onBeforeSave first runs; broadcastSalvar sends whatever was last built here.
     */
    private Intent comando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terceiro);
        loadHeaderAndFooter();
        registerResultReceiver(EvneDorUtils.getBroadcastTerceiro(this));

        edNome = findViewById(R.id.edNome);
        edCpf = findViewById(R.id.edCpf);
        edEmail = findViewById(R.id.edEmail);
        spPais = findViewById(R.id.spPais);
        edCelular = findViewById(R.id.edCelular);
        edRelacao = findViewById(R.id.edRelacao);
        spTipo = findViewById(R.id.spTipo);
        cbRetirar = findViewById(R.id.cbRetirar);
        cbAcompanhar = findViewById(R.id.cbAcompanhar);
        ivFoto = findViewById(R.id.ivFoto);

        // The listener is set before any adapter exists; each later selection, including the one
        // mostraPaises makes, updates the phone field's country.
        spPais.setOnItemSelectedListener(this);

        aplicaPersonalizacao(getIntent().getStringExtra("bgColor"), getIntent().getStringExtra("fgColor"));
        try {
            // Invalid JSON or a missing key in params or autorizacao lands in the catch below,
            // which keeps the fields filled so far as they are.
            JsonObject params = new JsonParser().parse(getIntent().getStringExtra("params")).getAsJsonObject();
            aluno = params.get("aluno").getAsLong();
            criadorResponsavel = params.get("criador_responsavel").getAsLong();
            setNomeAluno(JsonUtils.getString(params, "aluno_nome"));

            String autorizacao = getIntent().getStringExtra("autorizacao");
            if (StringUtils.isNotBlank(autorizacao)) {
                JsonObject terceiro = new JsonParser().parse(autorizacao).getAsJsonObject();
                id = terceiro.get("id").getAsLong();
                edNome.setText(JsonUtils.getString(terceiro, "nome"));
                edCpf.setText(JsonUtils.getString(terceiro, "cpf"));
                edEmail.setText(JsonUtils.getString(terceiro, "email"));
                edRelacao.setText(JsonUtils.getString(terceiro, "relacao"));
                celular = JsonUtils.getString(terceiro, "celular");
                // tipo is used directly as the spinner position, the same value onBeforeSave reads
                // back with getSelectedItemPosition.
                spTipo.setSelection(terceiro.get("tipo").getAsInt());
                // permissoes holds both flags in one number; each checkbox is checked from
                // TerceiroPermissoes.match on it.
                int permissoes = terceiro.get("permissoes").getAsInt();
                cbRetirar.setChecked(TerceiroPermissoes.RETIRAR.match(permissoes));
                cbAcompanhar.setChecked(TerceiroPermissoes.ACOMPANHAR.match(permissoes));
            }
        } catch (Throwable t) {
            showError(t);
        }

        // Called last so that celular is already filled when mostraPaises, which runs later on the
        // UI thread, tries to split it.
        carregaPaises();
    }

    private void aplicaPersonalizacao(String bgColor, String fgColor) {
        try {
            // Both colors are parsed before any view changes, so if either is missing or invalid,
            // parseColor throws and the title keeps its layout colors.
            int bg = Color.parseColor(bgColor);
            int fg = Color.parseColor(fgColor);
            findViewById(R.id.rlTitle).setBackgroundColor(bg);
            ((TextView) findViewById(R.id.tvTitle)).setTextColor(fg);
            ((TextView) findViewById(R.id.btBack)).setTextColor(fg);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e, "TerceiroActivity.aplicaPersonalizacao Falhou");
        }
    }

    /**
     * Busca os países do servidor para o celular; na edição seleciona o país cujo código inicia o
     * celular gravado, senão o país do aparelho.
     */
    private void carregaPaises() {
        new Thread(() -> {
            try {
                List<Country> paises = VerificaNumeroActivity.getAvailableCountries(this);
                runOnUiThread(() -> mostraPaises(paises));
            } catch (Throwable t) {
                Timber.tag(TAG).e(t, "falha buscando lista de paises");
                showDialog(getString(R.string.falha_conexao_tente_novamente));
            }
        }).start();
    }

    private void mostraPaises(List<Country> paises) {
        CountryAdapter adapter = new CountryAdapter(this, paises);
        spPais.setAdapter(adapter);
        // The default pick is the device's country; a negative position means it is not in the
        // list.
        int posicao = adapter.getPosition(AndroidUtils.getCountryCode(this));
        // Runs only while a stored phone is waiting to be split; the first country in list order
        // whose code prefixes it wins over the device country, e.g. celular "5511987654321" and a
        // country with code "55" select that country.
        for (int i = 0; celular != null && i < paises.size(); i++) {
            if (celular.startsWith(paises.get(i).getCodigo())) {
                posicao = i;
                break;
            }
        }
        if (posicao >= 0) {
            spPais.setSelection(posicao);
            edCelular.setCountry(paises.get(posicao));
            // Continuing the example, the field gets "11987654321" and celular is cleared, so the
            // field is what gets saved. If no code matched, celular stays set and the field stays
            // empty.
            if (celular != null && celular.startsWith(paises.get(posicao).getCodigo())) {
                edCelular.setText(celular.substring(paises.get(posicao).getCodigo().length()));
                celular = null;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long rowId) {
        edCelular.setCountry((Country) spPais.getSelectedItem());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    public void onFotoClick(@SuppressWarnings("UnusedParameters") View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.foto)), REQUEST_FOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode == REQUEST_FOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            // Scaling and encoding run off the UI thread; only the assignment to foto and the
            // preview go back through runOnUiThread.
            new Thread(() -> {
                File tmpFile = null;
                try {
                    // a imagem é reduzida e gravada sem rotação; ajustarFoto recorta o quadrado central
                    tmpFile = File.createTempFile("FOTO_", ".tmp", getCacheDir());
                    ImageUtils.scaleMaxSize(getContentResolver(), uri, tmpFile, 1024);
                    // The target bitmap is TAMANHO_FOTO square, 320 by 320 pixels; a null result
                    // keeps the previous foto and preview.
                    final byte[] bytes = ImageUtils.ajustarFoto(tmpFile.getAbsolutePath(), Bitmap.createBitmap(TAMANHO_FOTO, TAMANHO_FOTO, Bitmap.Config.ARGB_8888));
                    if (bytes != null) {
                        runOnUiThread(() -> {
                            foto = bytes;
                            ivFoto.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        });
                    }
                } catch (Throwable t) {
                    showError(t);
                } finally {
                    // The temp file is removed whether or not the steps above succeed;
                    // deleteOnExit is the fallback when delete fails.
                    if (tmpFile != null && !tmpFile.delete()) {
                        tmpFile.deleteOnExit();
                    }
                }
            }).start();
        }
    }

    @Override
    boolean validate() {
        // Checks run in order and stop at the first failure, so only one dialog appears: name,
        // then CPF, then phone.
        if (StringUtils.isBlank(edNome.getText().toString())) {
            showDialog(getString(R.string.nome_requerido));
            return false;
        }
        if (!edCpf.isValid()) {
            showDialog(getString(R.string.cpf_invalido));
            return false;
        }
        // The phone is optional: a blank field passes, and only a filled one must be valid.
        if (StringUtils.isNotBlank(edCelular.getText()) && !edCelular.isValid()) {
            showDialog(getString(R.string.celular_invalido));
            return false;
        }
        return true;
    }

    /**
     * Lê o formulário na thread da UI; broadcastSalvar só envia.
     */
    @Override
    void onBeforeSave() {
        // Each checked box adds its flag value; neither checked gives 0, and both give the OR of
        // the two values.
        int permissoes = (cbRetirar.isChecked() ? TerceiroPermissoes.RETIRAR.getValue() : 0)
                | (cbAcompanhar.isChecked() ? TerceiroPermissoes.ACOMPANHAR.getValue() : 0);
        comando = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        comando.putExtra("cmd", Constants.COMMAND_SALVA_TERCEIRO);
        comando.putExtra("id", id);
        comando.putExtra("aluno", aluno);
        comando.putExtra("criador_responsavel", criadorResponsavel);
        comando.putExtra("nome", StringUtils.trim(edNome.getText().toString()));
        comando.putExtra("foto", foto);
        comando.putExtra("cpf", StringUtils.filtraNumeros(edCpf.getText().toString(), true));
        // A blank email or relation is sent as null after trimToNull, not as an empty string.
        comando.putExtra("email", StringUtils.trimToNull(edEmail.getText().toString()));
        // A typed phone goes as the full number from the field; a blank field sends the stored
        // celular, which is still set only when mostraPaises could not split it, and is null for a
        // new entry or one whose phone was split.
        comando.putExtra("celular", StringUtils.isNotBlank(edCelular.getText()) ? edCelular.getCompletePhoneNumber() : celular);
        comando.putExtra("relacao", StringUtils.trimToNull(edRelacao.getText().toString()));
        comando.putExtra("tipo", spTipo.getSelectedItemPosition());
        comando.putExtra("permissoes", permissoes);
    }

    @Override
    void broadcastSalvar() {
        sendBroadcast(comando);
    }

}
