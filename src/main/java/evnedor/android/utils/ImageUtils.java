/*
 * Turns photos into bitmaps and JPEG output: criarAvatar and ajustarFoto draw a decoded photo into
 * a bitmap the caller supplies, addIcon draws onto one, and both scaleMaxSize methods shrink an
 * image so its longer side fits a limit. getRotateAngle turns an EXIF orientation tag into degrees
 * for Matrix.postRotate. Both checkOrientation (used by ajustarFoto) and the ContentResolver form
 * of scaleMaxSize rely on it. Targets passed to criarAvatar, ajustarFoto and addIcon must be
 * mutable, because a Canvas is built on them.
 */
package evnedor.android.utils;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * 1920 pixels, the long side of a Full HD frame.
	 */
	public static final int RESOLUTION_FULL_HD = 1920;

	/**
	 * Stretches the whole photo over the target, clipped to the ellipse inscribed in the target's
	 * bounds, so aspect ratio is not kept: a 400x300 photo drawn into a 100x100 target is squashed
	 * into a circle. A null or empty array leaves the target untouched.
	 */
	public static void criarAvatar(byte[] foto, Bitmap bitmap) {
		if (foto != null && foto.length > 0) {

			//decodifica a foto
			Bitmap bitmapFoto = BitmapFactory.decodeByteArray(foto, 0, foto.length);

			Canvas canvas = new Canvas(bitmap);

			Path path = new Path();
			RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			path.addOval(rectF, Path.Direction.CW);

			canvas.clipPath(path);

			canvas.drawBitmap(bitmapFoto,
					new Rect(0, 0, bitmapFoto.getWidth(), bitmapFoto.getHeight()),
					new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					null);
		}
	}

	/**
	 * Crops the largest centred square from the image file, scales it to fill the target, rotates
	 * per the file's EXIF orientation and returns it as JPEG bytes at quality 95. Returns null
	 * when the file cannot be decoded.
	 */
	public static byte[] ajustarFoto(String file, Bitmap bitmap) throws IOException {
		Bitmap bitmapFoto = BitmapFactory.decodeFile(file);

		byte[] bytes = null;
		if (bitmapFoto != null) {
			Canvas canvas = new Canvas(bitmap);

			if (bitmapFoto.getWidth() > bitmapFoto.getHeight()) {
				// Landscape case, e.g. 4000x3000: left = 500, so the source square is x 500..3500,
				// y 0..3000.
				int left = (bitmapFoto.getWidth() - bitmapFoto.getHeight()) / 2;

				canvas.drawBitmap(bitmapFoto,
						new Rect(left, 0, bitmapFoto.getHeight() + left, bitmapFoto.getHeight()),
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
						null);
			} else {
				// Covers portrait and square photos; for a square photo top is 0 and the whole
				// image is used.
				int top = (bitmapFoto.getHeight() - bitmapFoto.getWidth()) / 2;

				canvas.drawBitmap(bitmapFoto,
						new Rect(0, top, bitmapFoto.getWidth(), bitmapFoto.getWidth() + top),
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
						null);
			}

			ExifInterface exif = new ExifInterface(file);
			// A non-zero angle yields a new rotated bitmap, so only the returned bytes are
			// rotated; the caller's bitmap keeps the unrotated crop.
			bitmap = checkOrientation(bitmap, exif);

			//obtem o vetor de bytes
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
				bytes = baos.toByteArray();
			} finally {
				baos.close();
			}
		}
		return bytes;
	}

	/**
	 * Returns the same bitmap for normal, undefined or unmapped orientations, otherwise a rotated
	 * copy.
	 */
	private static Bitmap checkOrientation(Bitmap bitmap, ExifInterface exif) {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotateAngle = getRotateAngle(orientation);
		if (rotateAngle != 0)
			bitmap = rotateImage(bitmap, rotateAngle);

		return bitmap;
	}

	private static Bitmap rotateImage(Bitmap bitmap, int rotateAngle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateAngle);

		// Rotating by 90 or 270 swaps the dimensions, e.g. 200x100 becomes 100x200; filtering is
		// on to smooth the result.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Reads EXIF from its own stream before loading the bitmap, then applies scaling and rotation
	 * in one matrix and writes JPEG at quality 90 to destino. A failed compression throws
	 * RuntimeException; the output stream is closed by try-with-resources in every case.
	 */
	public static void scaleMaxSize(ContentResolver contentResolver, Uri uriImagemOriginal, File destino, int tamanhoMaximo) throws IOException {
		//obtem os dados EXIF da imagem original
		ExifInterface exif = null;
		try (InputStream imagemOriginal = contentResolver.openInputStream(uriImagemOriginal)) {
			// openInputStream can return null; exif then stays null and the rotation step is
			// skipped.
			if (imagemOriginal != null)
				exif = new ExifInterface(imagemOriginal);
		}

		Bitmap imagem = MediaStore.Images.Media.getBitmap(contentResolver, uriImagemOriginal);

		//obtem o tamanho da imagem
		int largura = imagem.getWidth();
		int altura = imagem.getHeight();

		//cria a matriz de transformacao
		int transforms = 0;
		Matrix m = new Matrix();
		if(largura > tamanhoMaximo || altura > tamanhoMaximo) {
			int maiorTamanho = largura > altura ? largura : altura;
			// Uniform scale that brings the longer side to the limit, e.g. 4000x3000 with a limit
			// of 1920 gives 0.48, so 1920x1440.
			float escala = (float) tamanhoMaximo / (float) maiorTamanho;
			m.postScale(escala, escala);
			++transforms;
		}

		//checa se ha alguma rotacao
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotateAngle = getRotateAngle(orientation);
			// transforms counts the changes made; when it is zero, createBitmap is skipped and the
			// decoded bitmap is saved as it is.
			if (rotateAngle != 0) {
				m.postRotate(rotateAngle);
				++transforms;
			}
		}

		//aplica a transformacao
		if (transforms > 0)
			imagem = Bitmap.createBitmap(imagem, 0, 0, largura, altura, m, true);

		//salva no destino
		try (FileOutputStream out = new FileOutputStream(destino)) {
			if (!imagem.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new RuntimeException("Não foi possível converter a imagem para JPEG");
		}
	}
	/**
	 * Returns the input unchanged when neither side exceeds max; otherwise it scales by the
	 * smaller ratio. For example, 3000x1000 with max 1000 gives 1/3, so 1000x333. EXIF is not
	 * consulted.
	 */
	public static Bitmap scaleMaxSize(Bitmap image, int max) {
		//obtem o tamanho da imagem
		int largura = image.getWidth();
		int altura = image.getHeight();

		//cria a matriz de transformacao
		float escalar = 1;
		if(largura > max)
			escalar = Math.min(escalar, (float) max / largura);
		if(altura > max)
			escalar = Math.min(escalar, (float) max / altura);
		if (escalar < 1) {
			Matrix m = new Matrix();
			m.postScale(escalar, escalar);
			image = Bitmap.createBitmap(image, 0, 0, largura, altura, m, true);
		}
		return image;
	}

	/**
	 * Decodes the icon resource, stretches it to a square a quarter of the base's shorter side and
	 * draws it centred. For a 400x300 base: size 75, left 162, top 112.
	 */
	public static void addIcon(Bitmap base, Resources res, int resIcon) {
		Bitmap bitmapIcon = BitmapFactory.decodeResource(res, resIcon);

		final int iconSize = Math.min(base.getWidth(), base.getHeight()) / 4;
		final int iconLeft = (base.getWidth() - iconSize) / 2;
		final int iconTop = (base.getHeight() - iconSize) / 2;


		Canvas canvas = new Canvas(base);
		bitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, iconSize, iconSize, true);
		canvas.drawBitmap(bitmapIcon, iconLeft, iconTop, null);
	}

	/**
	 * Only the three pure rotations map to an angle; mirrored and transposed orientations fall to
	 * default and give 0.
	 */
	private static int getRotateAngle(int orientation) {
		int rotateAngle = 0;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotateAngle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotateAngle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotateAngle = 270;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
			default:
				break;
		}
		return rotateAngle;
	}

}
