/*
 * Lets the user review, add and remove the photos and videos of a post before sending it. onCreate
 * reads the destination and the initial `files` list from the intent extras, then a background
 * thread builds thumbnails into a flex grid. Picker results, removals and the initial load all
 * rebuild the grid through startThumbsProgress, generateThumbnails and endThumbsProgress. Tapping
 * a thumbnail expands it full screen, where it can be removed. Send stores a ClipEnviado with the
 * files and broadcasts its id. Cancel deletes the files and returns the caption. UI actions and
 * the background add share one lock around `files`.
 */
package evnedor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.android.widget.FontAwesomeButton;
import evnedor.commons.utils.FileUtils;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayout.LayoutParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity confirmar envio de mensagem
 */
public class ConfirmPostActivity extends EvneDorActivity implements View.OnClickListener {
  /**
   * The one request code used for the picker or camera chooser, checked in onActivityResult.
   */
  private static final int REQUEST_FILE_SELECTION = 0;
  /**
   * Passed to the permission check in add and matched in onRequestPermissionsResult to retry add
   * once access is granted.
   */
  private static final int PERMISSION_REQUEST_STORAGE = 1;
  private RelativeLayout rlConfirmPost;
  private FontAwesomeButton btAdd;
  private EditText edLegenda;
  private View llFooter;
  private Button btEnviar;
  private Button btCancelar;
  private ProgressBar pbThumb;
  private LinearLayout llThumbs;
  private FlexboxLayout vThumbs;
  private FontAwesomeButton btRemover;
  private ImageView ivExpanded;
  private LinearLayout llVideo;
  private VideoView vvExpanded;
  private MediaController controller;
  /**
   * Destination for a camera photo, created fresh by each add call and deleted after the result is
   * handled, whether or not the result is OK.
   */
  private File tmpPhotoFile;
  /**
   * Index into `files` of the expanded item; zoomOut sets it to -1 so remover does nothing when
   * nothing is expanded.
   */
  private int selectedImage;
  private long grupo;
  private long aluno;
  private FeedType feedType;
  private long responsavelId;
  private boolean responsavel;
  private boolean allowMultiple;
  private String turmas;
  private long categoria;
  private long agrupamento;
  /**
   * Media for the post, taken from the "files" extra and changed in place by doAdd and remover;
   * each entry's file is deleted on cancel or removal.
   */
  private List<ClipAlbum> files;
  /**
   * Monitor held by click, back and background-add handling so that changes to `files` and the
   * view state do not interleave.
   */
  private final Object lock = new Object();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.confirm_post);
    rlConfirmPost = (RelativeLayout)findViewById(R.id.rlConfirmPost);
    btAdd = (FontAwesomeButton)findViewById(R.id.btAdd);
    edLegenda = (EditText)findViewById(R.id.edLegenda);
    llFooter = findViewById(R.id.llFooter);
    btEnviar = (Button)findViewById(R.id.btEnviar);
    btCancelar = (Button)findViewById(R.id.btCancelar);
    pbThumb = (ProgressBar)findViewById(R.id.pbThumb);
    llThumbs = (LinearLayout)findViewById(R.id.llThumbs);
    vThumbs = (FlexboxLayout)findViewById(R.id.vThumbs);
    btRemover = (FontAwesomeButton)findViewById(R.id.btRemover);
    ivExpanded = (ImageView)findViewById(R.id.ivExpanded);
    llVideo = (LinearLayout)findViewById(R.id.llVideo);
    vvExpanded = (VideoView)findViewById(R.id.vvExpanded);
    // recupera extras
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      grupo = extras.getLong("grupo");
      aluno = extras.getLong("aluno");
      feedType = (FeedType)extras.get("feedType");
      responsavel = extras.getBoolean("responsavel");
      responsavelId = extras.getLong("responsavel_id");
      turmas = extras.getString("turmas");
      categoria = extras.getLong("categoria");
      agrupamento = extras.getLong("agrupamento");
      files = getFiles(extras);
      allowMultiple = extras.getBoolean("allow_multiple", false);
      edLegenda.setText(extras.getString("legenda"));
    }
    // Send stays disabled and Add hidden until the first generateThumbnails call ends and runs
    // updateButtons.
    btEnviar.setEnabled(false);
    btAdd.setVisibility(View.GONE);
    btAdd.setOnClickListener(this);
    // gera thumbnails
    new ThumbnailGenerator().start();
  }
  
  private List<ClipAlbum> getFiles(Bundle extras) {
    return (List<ClipAlbum>)extras.get("files");
  }
  
  @Override
  public void onBackPressed() {
    // While an item is expanded, Back only collapses it; otherwise Back cancels the whole post.
    if (llVideo.getVisibility() == View.VISIBLE || ivExpanded.getVisibility() == View.VISIBLE) {
      synchronized (lock) {
        zoomOut();
      }
    } else {
      synchronized (lock) {
        cancelar();
      }
    }
  }
  
  @Override
  public void onClick(View v) {
    try {
      synchronized (lock) {
        if (v == btCancelar) {
          cancelar();
        } else if (v == btEnviar) {
          enviar();
        } else if (v == btAdd) {
          add();
        } else if (v == btRemover) {
          remover();
        } else if (v == ivExpanded || v == vvExpanded || v == llVideo) {
          zoomOut();
        } else if (v instanceof ImageView) {
          zoomIn((ImageView)v);
        }
      }
    } catch (Throwable e) {
      showError(e);
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    try {
      // True only if every entry in grantResults is PERMISSION_GRANTED.
      boolean hasPermissions = true;
      for (int i = 0, cnt = grantResults.length; i < cnt; i++) {
        hasPermissions = hasPermissions && grantResults[i] == PackageManager.PERMISSION_GRANTED;
      }
      if (requestCode == PERMISSION_REQUEST_STORAGE) {
        if (hasPermissions) {
          // Access now granted, so add runs again and this time gets past its permission check.
          add();
        } else {
          dismissProgressOnThread();
          showDialog(getString(R.string.acesso_armazenamento_camera, AndroidUtils.getApplicationName(this)));
        }
      }
    } catch (Throwable e) {
      showError(e);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) { // NOSONAR
    if (requestCode == REQUEST_FILE_SELECTION) {
      if (resultCode == RESULT_OK) {
        // Copying and decoding the chosen media can be slow, so it runs off the UI thread.
        doAddOnThread(data);
      } else {
        FileUtils.delete(tmpPhotoFile); // remove arquivo temporario da camera
      }
    }
  }
  
  private void add() throws IOException {
    // When permissions are missing, the check returns false and the picker waits for
    // onRequestPermissionsResult.
    if (!CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), PERMISSION_REQUEST_STORAGE)) {
      return;
    }
    String title = getString(R.string.selecione_foto_video);
    Intent galleryIntent = new Intent();
    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
    // Accepts any type here; AndroidUtils.addExtraMimeTypes then applies the extra MIME types it
    // sets on the intent.
    galleryIntent.setType("*/*");
    if (allowMultiple) {
      galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }
    AndroidUtils.addExtraMimeTypes(galleryIntent, false);
    if (!CompatibilityUtils.supportCamera(this)) { // device does't support camera
      startActivityForResult(galleryIntent, REQUEST_FILE_SELECTION);
      return;
    }
    Intent chooserIntent = Intent.createChooser(galleryIntent, title);
    // The temp file lives in the app's EvneDor directory, and its URI is handed to the camera as
    // EXTRA_OUTPUT so the photo is written there.
    tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));
    Intent cameraImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
    Intent cameraVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    List<Intent> cameraIntents = new ArrayList<>();
    cameraIntents.add(cameraImageIntent);
    cameraIntents.add(cameraVideoIntent);
    // The chooser lists photo capture and video capture next to the gallery picker.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[] {}));
    startActivityForResult(chooserIntent, REQUEST_FILE_SELECTION);
  }
  
  private void doAddOnThread(final Intent data) {
    new Thread(() -> doAdd(data)).start();
  }
  
  private void doAdd(Intent data) {
    try {
      synchronized (lock) {
        startThumbsProgress(); // mostra progress bar e esconde thumbnails
        // A null intent or one without ClipData is a single result, such as a camera photo written
        // to tmpPhotoFile; ClipData carries a multiple selection.
        if (data == null || data.getClipData() == null) {
          getSelectedFile(files, data, false, tmpPhotoFile);
        } else { // recebeu arquivo selecionado numa lista
          getSelectedFiles(files, data.getClipData(), false);
        }
        // The grid is rebuilt from the whole list, not only the new items, so every thumbnail's
        // order matches its index again.
        generateThumbnails();
      }
    } catch (Throwable e) {
      showError(e);
    } finally {
      // Runs even when the copy fails, so the camera temp file never outlives one pick.
      FileUtils.delete(tmpPhotoFile); // remove arquivo temporario da camera
    }
  }
  
  private void cancelar() {
    if (files != null) {
      for (ClipAlbum file : files) {
        FileUtils.delete(file.getArquivo());
      }
    }
    Intent response = new Intent();
    // The caption goes back even on cancel so the caller can keep what was typed.
    response.putExtra("legenda", edLegenda.getText().toString());
    setResult(RESULT_CANCELED, response);
    finish();
  }
  
  private void enviar() {
    // Nothing is sent without media; the button is also disabled in that case by updateButtons.
    if (files == null || files.size() == 0) {
      return;
    }
    MessageService.startService(this);
    // armazena pedido para processamento
    ClipEnviado request = new ClipEnviado(getClipType(), // NOSONAR
                                          edLegenda.getText().toString(),
                                          new Date(),
                                          responsavel,
                                          grupo,
                                          aluno,
                                          feedType,
                                          null, null,
                                          ClipStatus.AGUARDANDO_UPLOAD,
                                          turmas,
                                          0L, responsavelId,
                                          categoria,
                                          agrupamento, null, null,
                                          0);
    // The request and its files are saved first, and the broadcast sends the id read from the
    // request after this insert.
    DatabaseHandler.getInstance(this).insertClipEnviado(request, files);
    // solicita execucao
    broadcastPostClip(request.getId());
    setResult(RESULT_OK);
    finish();
  }
  
  private ClipType getClipType() {
    if (files == null || files.size() == 0) {
      return null;
    }
    // Two or more files make an album; a single file takes the clip type of its own media type.
    // Example: 3 images give GDOC_ALBUM, 1 video gives that video's type.
    return files.size() > 1 ? ClipType.GDOC_ALBUM : files.get(0).getType().getClipType();
  }
  
  private void remover() {
    // Guards against a stale index, including -1 after zoomOut.
    if (selectedImage >= 0 && selectedImage < files.size()) {
      ClipAlbum removido = files.remove(selectedImage);
      FileUtils.delete(removido.getArquivo());
      zoomOut();
      // Removal shifts the later indices down by one, so the grid is rebuilt on a new thread to
      // reassign the flex order values.
      new Thread(() -> {
        try {
          startThumbsProgress(); // mostra progress bar e esconde thumbnails
          generateThumbnails();
        } catch (Throwable e) {
          showError(e);
        }
      }
      ).start();
    }
  }
  
  private void updateButtons() {
    btEnviar.setEnabled(files.size() > 0);
    updateAddButton();
  }
  
  private void updateAddButton() {
    // The Add button shows only for multi-select posts and hides at 20 items. With allow_multiple
    // false it never shows, so only the initial files can be sent.
    boolean visivel = allowMultiple && files.size() < 20;
    btAdd.setVisibility(visivel ? View.VISIBLE : View.GONE);
    if (visivel) {
      btAdd.bringToFront();
    }
  }
  
  private void generateThumbnails() {
    try {
      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      double workingArea = 0.9; // NOSONAR - area util (0.9 para margens e imperfeicoes)
      // Each thumbnail gets an equal share of the screen area, and its side is the square root of
      // that share. Example: 1080x1920 with 4 files gives sqrt(2073600/4)=720, times 0.9 gives 648
      // px. Math.max keeps an empty list from dividing by zero.
      double scale = Math.sqrt(metrics.widthPixels * metrics.heightPixels / Math.max(1.0, files.size())); // NOSONAR
      int size = (int)(scale * workingArea); // divide area util pelo total de thumbs (e aplica fator de area util)
      for (int i = 0; i < files.size(); i++) {
        ClipAlbum file = files.get(i);
        // Decoding runs on this background thread; only view creation is posted to the UI thread.
        Bitmap bmp = getThumbnail(file, size); // NOSONAR
        final int pos = i;
        runOnUiThread(() -> {
          ImageView iv = new ImageView(this); 
          // Several items are cropped to fill their cells; a single item is shown whole.
          if (files.size() > 1) {
            iv.setScaleType(ScaleType.CENTER_CROP);
          } else {
            iv.setScaleType(ScaleType.FIT_CENTER);
          }
          iv.setImageBitmap(bmp);
          iv.setOnClickListener(this);
          vThumbs.addView(iv); // NOSONAR
          LayoutParams params = (LayoutParams)iv.getLayoutParams();
          // The flex order holds the index into `files`, which zoomIn later reads back to find the
          // tapped item.
          params.setOrder(pos);
          params.setFlexGrow(1);
          params.setFlexShrink(1);
          params.setMargins(2, 2, 2, 2);
          iv.setLayoutParams(params);
        });
      }
      // Posted after all the addView tasks, so the grid becomes visible only after every thumbnail
      // is queued.
      endThumbsProgress(); // mostra thumbnails e esconde progress bar
    } finally {
      // Runs even if decoding throws, so the Send and Add buttons still match the list size.
      runOnUiThread(this::updateButtons);
    }
  }
  
  private void startThumbsProgress() {
    runOnUiThread(() -> {
      llThumbs.setVisibility(View.GONE);
      pbThumb.setVisibility(View.VISIBLE);
      // Clearing the old views here keeps a rebuild from showing thumbnails twice.
      vThumbs.removeAllViews();
    });
  }
  
  private void endThumbsProgress() {
    runOnUiThread(() -> {
      pbThumb.setVisibility(View.GONE);
      llThumbs.setVisibility(View.VISIBLE);
    });
  }
  
  private Bitmap getThumbnail(ClipAlbum file, int size) {
    Bitmap bitmap = null;
    if (file.getType() == ClipAlbumType.IMAGEM) {
      // Decodes the full image before scaling, so a large photo is first held at full size in
      // memory.
      bitmap = BitmapFactory.decodeFile(file.getArquivo());
    } else { // isVideo
      // Videos use a full-screen frame with a play icon drawn over it, so they differ from photos
      // in the grid.
      bitmap = ThumbnailUtils.createVideoThumbnail(file.getArquivo(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
      ImageUtils.addIcon(bitmap, getResources(), android.R.drawable.ic_media_play); // adiciona icone de video
    }
    return ImageUtils.scaleMaxSize(bitmap, size);
  }
  
  private void zoomIn(final ImageView thumb) {
    LayoutParams params = (LayoutParams)thumb.getLayoutParams();
    // Order was set to the item's index in generateThumbnails; the bound check skips a thumbnail
    // left over from before a removal.
    selectedImage = params.getOrder();
    if (selectedImage >= files.size()) {
      return;
    }
    ClipAlbum file = files.get(selectedImage);
    // Caption, footer and grid are hidden so the expanded item takes the screen; zoomOut restores
    // them.
    edLegenda.setVisibility(View.GONE);
    llFooter.setVisibility(View.GONE);
    llThumbs.setVisibility(View.GONE);
    if (file.getType() == ClipAlbumType.IMAGEM) {
      ivExpanded.setImageBitmap(BitmapFactory.decodeFile(file.getArquivo()));
      ivExpanded.setVisibility(View.VISIBLE);
    } else {
      Uri uri = Uri.fromFile(new File(file.getArquivo()));
      vvExpanded.setVideoURI(uri);
      llVideo.setVisibility(View.VISIBLE);
      controller = new MediaController(this);
      controller.setMediaPlayer(vvExpanded); // NOSONAR
      controller.setAnchorView(rlConfirmPost);
      controller.setAlpha(0.5f);
      // show(0) keeps the controls visible with no timeout while the video plays.
      controller.show(0);
      vvExpanded.start();
    }
    btRemover.setVisibility(View.VISIBLE);
    // Add stays hidden while expanded; zoomOut restores it through updateAddButton.
    btAdd.setVisibility(View.GONE);
  }
  
  private void zoomOut() {
    // Stops playback and drops the controller and URI so the video is released, not only hidden.
    if (llVideo.getVisibility() != View.GONE) {
      vvExpanded.stopPlayback();
      if (controller != null) {
        controller.hide();
        controller = null;
      }
      vvExpanded.setMediaController(null);
      llVideo.setVisibility(View.GONE);
      vvExpanded.setVideoURI(null); // libera
    }
    if (ivExpanded.getVisibility() != View.GONE) {
      ivExpanded.setVisibility(View.GONE);
      // Clears the bitmap so the full-size decode from zoomIn can be reclaimed.
      ivExpanded.setImageBitmap(null); // libera
    }
    edLegenda.setVisibility(View.VISIBLE);
    llFooter.setVisibility(View.VISIBLE);
    llThumbs.setVisibility(View.VISIBLE);
    btRemover.setVisibility(View.GONE);
    updateAddButton();
    selectedImage = -1;
  }
  
  /**
   * Builds the first grid from the files passed in the intent.
   */
  class ThumbnailGenerator extends Thread {
    @Override
    public void run() {
      try {
        startThumbsProgress(); // mostra progress bar e esconde thumbnails
        generateThumbnails();
      } catch (Throwable e) {
        showError(e);
      }
    }
  }
}
