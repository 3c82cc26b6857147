/*
 * Maps a file extension to an attachment kind and sets the matching preview background or icon on
 * an ImageView. getAttachType first tests five resource string arrays (document, spreadsheet,
 * presentation, PDF, archive). It then falls back to the MIME type that the platform MimeTypeMap
 * gives for the extension, checking the video, audio, image and text prefixes, and finally returns
 * ATTACH_DEFAULT. The order matters, because an extension listed in a resource array wins over its
 * MIME family. Each call rereads the arrays from resources and queries MimeTypeMap again, so
 * nothing is cached.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.my.mail.R;

public class AttachPreviewer {

	/**
	 * Each kind pairs a large preview drawable with a small icon drawable; ATTACH_DEFAULT has a
	 * preview only, with icon 0.
	 */
	public enum AttachType {
		ATTACH_DOC(R.drawable.preview_doc, R.drawable.ic_attach_doc),
		ATTACH_EXCEL(R.drawable.preview_xls, R.drawable.ic_attach_xls),
		ATTACH_POWER_POINT(R.drawable.preview_ppt, R.drawable.ic_attach_ppt),
		ATTACH_PDF(R.drawable.preview_pdf, R.drawable.ic_attach_pdf),
		ATTACH_ZIP(R.drawable.preview_zip, R.drawable.ic_attach_zip),
		ATTACH_VIDEO(R.drawable.preview_movie, R.drawable.ic_attach_movie),
		ATTACH_AUDIO(R.drawable.preview_music, R.drawable.ic_attach_music),
		ATTACH_IMAGE(R.drawable.preview_image, R.drawable.ic_attach_image),
		ATTACH_TEXT(R.drawable.preview_text, R.drawable.ic_attach_text),
		ATTACH_DEFAULT(R.drawable.preview_default, 0);

		private final int previewResId;
		private final int iconResId;

		private AttachType(int previewResId, int iconResId) {
			this.previewResId = previewResId;
			this.iconResId = iconResId;
		}

		public int getPreviewRes() {
			return previewResId;
		}

		public int getIconRes() {
			return iconResId;
		}
	}

	public static void setPreviewBackground(ImageView view, String fileExtension, Context context) {
		final AttachType type = getAttachType(fileExtension, context);
		view.setBackgroundResource(type.getPreviewRes());
	}

	public static void setPreviewImage(ImageView view, String fileExtension, Context context) {
		final AttachType type = getAttachType(fileExtension, context);
		final int iconRes = type.getIconRes();
		// Icon id 0 (ATTACH_DEFAULT) clears the image instead of passing an invalid resource id.
		if (iconRes > 0) {
			view.setImageResource(iconRes);
		} else{
			view.setImageDrawable(null);
		}

	}

	public static AttachType getAttachType(final String fileExtension, final Context context) {
		final AttachType type;
		if (isDocument(fileExtension, context)) {
			type = AttachType.ATTACH_DOC;
		} else if (isSpreadsheet(fileExtension, context)) {
			type = AttachType.ATTACH_EXCEL;
		} else if (isPresentation(fileExtension, context)) {
			type = AttachType.ATTACH_POWER_POINT;
		} else if (isPdf(fileExtension, context)) {
			type = AttachType.ATTACH_PDF;
		} else if (isArchive(fileExtension, context)) {
			type = AttachType.ATTACH_ZIP;
		} else if (isVideo(fileExtension)) {
			type = AttachType.ATTACH_VIDEO;
		} else if (isAudio(fileExtension)) {
			type = AttachType.ATTACH_AUDIO;
		} else if (isImage(fileExtension)) {
			type = AttachType.ATTACH_IMAGE;
		} else if (isText(fileExtension)) {
			type = AttachType.ATTACH_TEXT;
		} else {
			type = AttachType.ATTACH_DEFAULT;
		}
		return type;
	}

	private static boolean isDocument(String fileExtension, Context context) {
		final String[] extensions = context.getResources().getStringArray(R.array.preview_ext_doc);
		return containsExtension(fileExtension, extensions);
	}

	private static boolean isSpreadsheet(String fileExtension, Context context) {
		final String[] extensions = context.getResources().getStringArray(R.array.preview_ext_xls);
		return containsExtension(fileExtension, extensions);
	}

	private static boolean isPresentation(String fileExtension, Context context) {
		final String[] extensions = context.getResources().getStringArray(R.array.preview_ext_ppt);
		return containsExtension(fileExtension, extensions);
	}

	private static boolean isPdf(String fileExtension, Context context) {
		final String[] extensions = context.getResources().getStringArray(R.array.preview_ext_pdf);
		return containsExtension(fileExtension, extensions);
	}

	private static boolean isArchive(String fileExtension, Context context) {
		final String[] extensions = context.getResources().getStringArray(R.array.preview_ext_zip);
		return containsExtension(fileExtension, extensions);
	}

	private static boolean isVideo(String fileExtension) {
		final String mimeType = getMimeType(fileExtension);
		// A null result means MimeTypeMap knows no type for the extension; only the top-level
		// prefix is compared, such as "video" in "video/mp4".
		return mimeType != null && mimeType.startsWith("video");
	}

	private static boolean isAudio(String fileExtension) {
		final String mimeType = getMimeType(fileExtension);
		return mimeType != null && mimeType.startsWith("audio");
	}

	private static boolean isImage(String fileExtension) {
		final String mimeType = getMimeType(fileExtension);
		return mimeType != null && mimeType.startsWith("image");
	}

	private static boolean isText(String fileExtension) {
		final String mimeType = getMimeType(fileExtension);
		return mimeType != null && mimeType.startsWith("text");
	}

	private static String getMimeType(String fileExtension) {
		// Expects the leading dot: ".mp4" becomes "mp4" for the lookup, while an argument without
		// a dot is looked up as an empty extension, so only the resource-array checks can match
		// it.
		final String extension = fileExtension.startsWith(".") ? fileExtension.substring(1) : "";
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	private static boolean containsExtension(String fileExtension, final String[] extensions) {
		boolean contains = false;
		for (String ext : extensions) {
			// Compares the whole argument, dot included, while ignoring case, so array entries
			// must be written in the same form; for example, ".PDF" matches an entry ".pdf".
			if (ext.equalsIgnoreCase(fileExtension)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
}
