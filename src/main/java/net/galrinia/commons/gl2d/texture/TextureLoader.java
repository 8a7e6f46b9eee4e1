/*
 * Gathers texture lookups behind one object: image and texture metadata come from the two accessor
 * interfaces given to the constructor, while counts, paths, bitmaps and Cbx/PNG loading are
 * forwarded to the ResourceLoader. It keeps no state beyond those three references, and abortGame
 * drops them, so abortGame must be the last call made on an instance.
 */
package net.galrinia.commons.gl2d.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import net.galrinia.commons.resource.ResourceLoader;
import net.galrinia.commons.resource.ResourceNameFilter;

/**
 * Bitmap及びImageInfo操作をRawResource/Assetに対して行うクラス
 */
public class TextureLoader {

	public interface TextureInfoAccessor {
		void abortGame();
		TextureInfo getTextureInfo(int texId);
		String getName(int texId);
	}

	public interface ImageInfoAccessor {
		void abortGame();
		ImageInfo getImageInfo(int texId);
	}

	private ResourceLoader loader;

	private ImageInfoAccessor imageInfoAccessor;
	private TextureInfoAccessor textureInfoAccessor;

	public TextureLoader(ResourceLoader loader, ImageInfoAccessor imageInfoAccessor, TextureInfoAccessor textureInfoAccessor) {
		this.loader = loader;
		this.imageInfoAccessor = imageInfoAccessor;
		this.textureInfoAccessor = textureInfoAccessor;
	}

	/**
	 * Shuts the loader down before dropping the reference; afterwards any method that reads one of
	 * the nulled fields throws NullPointerException.
	 */
	public void abortGame() {
		loader.abortGame();
		loader = null;
		imageInfoAccessor = null;
		textureInfoAccessor = null;
	}

	public ImageInfoAccessor getImageInfoAccessor() {
		return imageInfoAccessor;
	}

	/**
	 * ImageInfoを取得します
	 *
	 * @param texId 画像ID
	 */
	public ImageInfo getImageInfo(int texId) {
		return imageInfoAccessor.getImageInfo(texId);
	}

	/**
	 * TextureInfoを取得します
	 *
	 * @param texId 画像ID
	 */
	public TextureInfo getTextureInfo(int texId) {
		return textureInfoAccessor.getTextureInfo(texId);
	}

	/**
	 * テクスチャ アセットパスを取得します
	 *
	 * @param texId 画像ID
	 */
	public String getTextureName(int texId) {
		return textureInfoAccessor.getName(texId);
	}

	/**
	 * テクスチャの数を取得します
	 */
	public int getLength() {
		return loader.getLength();
	}

	/**
	 * Returns whatever ResourceLoader.getBitmap yields for the id, with the given decode options;
	 * an IOException from reading passes straight to the caller.
	 */
	public Bitmap getTextureBitmap(int texId, BitmapFactory.Options opts) throws IOException {
		return loader.getBitmap(texId, opts);
	}

	/**
	 * テクスチャ ファイルパスを取得します
	 */
	public String getTexturePath(int texId) {
		return loader.getPath(texId);
	}

	/**
	 * 指定したCbxテクスチャを読み込みます
	 */
	public int loadCbxTexture(int texName, ResourceNameFilter filter, int wrapMode) throws IOException {
		return loader.loadCbxTexture(texName, filter, wrapMode);
	}

	/**
	 * PNGをBitmapにして読み込みます
	 */
	public Bitmap loadPng2Texture(int texId, BitmapFactory.Options opts) throws IOException {
		return loader.loadPng2Texture(texId, opts);
	}
}
