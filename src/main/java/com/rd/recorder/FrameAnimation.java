/*
 * Loads a layered frame animation from a directory that holds params.json and one PNG sequence per
 * layer, then draws the frame chosen by the time played so far, placing each layer by face
 * landmarks or by the canvas. load() must run before drawing. It recycles earlier items and
 * records the directory, then prepare() reads params.json and buildFrames() maps each frame index
 * to the layer items shown at it. Callers advance time with addElapsed. draw composes the current
 * frame on an offscreen bitmap the size of the target and copies that bitmap to the canvas.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帧动画控制
 */
class FrameAnimation {

	/**帧动画持续时间*/
	private double frameDuration = -1;
	/**帧动画时间*/
	private double elapsed = 0;
	/** 最大帧数 */
	private int frameCount = -1;
	private int frameType = 0;
	
	/**帧动画数据*/
	private HashMap<Integer, ArrayList<FrameItem>> frames;
	/**是否准备好*/
	private boolean loaded = false;
	/**参数信息*/
	private JSONObject params = null;
	/**帧动画目录名*/
	private String dirName = null;
	/**默认文件夹名*/
	public final String defaultName = "frame_shot";
	/**帧动画目录的父目录*/
	private String flashDir = defaultName;
	
	/**资源来源*/
	private SourceType source = SourceType.NONE;
	/**绘笔*/
	private Paint paint;
	/**Context*/
	private Context context;
	/**AssetManager*/
	private AssetManager assets;
	
	/**对象描述字符串*/
	private final String label;
	/**准备OK标识*/
	private boolean prepared = false;

	/**
	 * 替换或加载帧动画数据
	 */
	void load(String dirPath) {
		// Cleared first, so isLoaded reports false while the old data is being released and
		// replaced.
		loaded = false;

		//释放之前的帧动画数据
		if (frames != null && frames.size() > 0) {
			// recycle() is called on each old item before its list and the map are emptied.
			for (Map.Entry<Integer, ArrayList<FrameItem>> entry : frames.entrySet()) {
				ArrayList<FrameItem> myList = entry.getValue();
				for (int i = 0; i < myList.size(); i++) {
					FrameItem item = myList.get(i);
					if(item != null){
						item.recycle();
					}
				}
				myList.clear();
			}
			frames.clear();
		}

		boolean dirExists = false;
		// Only a path that exists switches the source to the file system. Its last segment becomes
		// dirName and its parent becomes flashDir, so /sdcard/fx/cat gives dirName cat and
		// flashDir /sdcard/fx.
		if (dirPath != null && !TextUtils.isEmpty(dirPath)) {
			File dirFile = new File(dirPath);
			if (dirFile.exists()) {
				this.source = SourceType.SDCARD;
				this.dirName = dirFile.getName();
				this.flashDir = dirFile.getParent();
				dirExists = true;
			}
		}

		// loaded is set only when prepare() succeeds, so a broken params.json never starts the
		// timer.
		if (dirExists) {
			loaded = prepare();
		} else {
			loaded = false;
		}
	}
	
	/**是否准备OK*/
	boolean isLoaded()
	{
		return loaded;
	}
	
	/**设置Context*/
	public FrameAnimation(Context ctx) {
		this.label = this.toString();
		init(ctx);
	}
	
	/**设置Context*/
	void init(Context ctx){
		this.context = ctx;

		//Define paint
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
	}
	
	/**
	 * 准备动画数据
	 */
	private boolean prepare() {
		// Needs dirName and flashDir from load(). It fetches the AssetManager on first use, reads
		// params.json, and builds the frames; it reports ready only when at least one frame was
		// built.
		prepared = false;

		if (null == this.dirName || null == this.flashDir) {
			Log.e("init", "[ERROR] mFlashName/mFlashDir is null");
			return false;
		}

		//assets
		if (null == assets) {
			assets = context.getAssets();
		}

		//load params.json
		this.params = readParams();
		if (this.params == null) {
			Log.e("mjson", "[ERROR] flajson file read error");
			return false;
		}
		
		// Create frames
		buildFrames();
		
		//开始OK, 没有帧时不可播放
		prepared = frameCount > 0;
		return prepared;
	}
	
	/**
	 * 记录播放的时间
	 * @param deltaTime
	 */
	void addElapsed(double deltaTime) {
		elapsed += deltaTime;
	}

	/**
	 * 添加帧数据
	 * @param index 帧下标 [0~]
	 * @param item
	 */
	private void addFrame(int index, FrameItem item) {
		// Creates the map and the per-index list on first use; because buildFrames walks the
		// layers in order, each frame's list keeps the layer order of itemList.
		if (frames == null) {
			frames = new HashMap<Integer, ArrayList<FrameItem>>();
		}
		if (frames.containsKey(index)) {
			frames.get(index).add(item);
		} else {
			ArrayList<FrameItem> itemList = new ArrayList<FrameItem>();
			itemList.add(item);
			frames.put(index, itemList);
		}
	}
	
	/**创建帧数据*/
	private void buildFrames() {
		if (frames != null) {
			int len = frames.size();
			for (int idx = 0; idx < len; idx++) {
				ArrayList<FrameItem> itemList = frames.remove(0);
				if (itemList != null && itemList.size() > 0) {
					for (int j = 0; j < itemList.size(); j++) {
						itemList.get(0).recycle();
					}
				}
			}
			frames.clear();
		}
		
		// Every frame index from 0 up to the largest "frames" value gets one item per layer. A
		// shorter layer loops its images: with a maximum of 6 and a layer of 4, indices 4 and 5
		// load _0 and _1.
		try {
			//load params
			frameDuration = this.params.getInt("frameDuration");
			
			//取 itemList 中 frames 的最大值
			JSONArray itemList = this.params.getJSONArray("itemList");
			int frameMax = 0;  //帧最大值
			int itemLen = itemList.length();
			for (int i = 0; i < itemLen; i++) {
				JSONObject item = itemList.getJSONObject(i);
				int itemFrame = item.getInt("frames");
				frameMax = Math.max(frameMax, itemFrame);
			}
			
			//填充 itemList，如果itemList的frams小于最大值，则填充为最大值
			for (int i = 0; i < itemLen; i++) {
				JSONObject item = itemList.getJSONObject(i);
				int itemFrame = item.getInt("frames");
				
				for (int idx = 0; idx < frameMax; idx++) {
					FrameItem frameItem = new FrameItem(item);
					if (itemFrame != frameMax) {
						// For a looping layer, path always names image _0, while the bitmap
						// follows idx % itemFrame.
						frameItem.path = flashDir + "/" + dirName + "/" + frameItem.name + "/" + frameItem.name + "_" + 0 + ".png";
						frameItem.bitmap = loadBitmap(frameItem.name + "/" + frameItem.name + "_" + (idx % itemFrame) + ".png");
						frameItem.index = idx;
					} else {
						frameItem.path = flashDir + "/" + dirName + "/" + frameItem.name + "/" + frameItem.name + "_" + idx + ".png";
						frameItem.bitmap = loadBitmap(frameItem.name + "/" + frameItem.name + "_" + idx + ".png");
						frameItem.index = idx;
					}
					addFrame(idx, frameItem);
				}
			}
		} catch (JSONException e) {
			// A missing or malformed field stops building here; the frames built so far are kept
			// and counted below.
			e.printStackTrace();
		}

		//最大帧数
		frameCount = frames == null ? 0 : frames.size();
	}
	
	/**获取帧动画持续时间 */
	double getFrameDuration() {
		// Returns 0 until prepare has succeeded.
		if (prepared) {
			return frameDuration;
		}
		return 0;
	}
	
	/**加载json*/
	private JSONObject readParams() {
		JSONObject json = null;
		// Returns null when the file's text does not parse as JSON.
		String path = flashDir + "/" + dirName + "/params.json";
		
		ReadResult res = readFile(path, ReadMode.STRING);
		try {
			json = new JSONObject(res.text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**根据文件名获取Bitmap*/
	private Bitmap loadBitmap(String fileName) {
		String path = flashDir+"/" + dirName + "/" + fileName;
		
		ReadResult res = readFile(path, ReadMode.BYTES);
		
		byte[] bytes = res.bytes;
		// A missing or unreadable image leaves this layer undrawn.
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	/**读取文件*/
	private ReadResult readFile(String path, ReadMode mode) {
		String readStr = null;
		byte[] readBytes = null;
		InputStream is = null;
		
		// Reads from the assets or the file system according to source. With NONE, a missing file
		// or an I/O error, the requested field of the result stays null. Every branch that opens a
		// stream closes it.
		switch (source) {
		case ASSETS:
			try {
				is = assets.open(path);
				switch (mode) {
				case BYTES:
					readBytes = readBytes(is);
					break;
				case STRING:
					readStr = readText(is);
					break;
				default:
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case SDCARD:
			File file = new File(path);
			if (file.isFile()) {
				try {
					is = new FileInputStream(file);
					switch (mode) {
					case BYTES:
						readBytes = readBytes(is);
						break;
					case STRING:
						readStr = readText(is);
						break;
					default:
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		case NONE:
			break;
		}
		ReadResult res = new ReadResult();
		res.bytes = readBytes;
		res.text = readStr;
		return res;
	}
	
	/**读取字符串*/
	private String readText(InputStream is) {
		StringBuilder sb = null;
		try {
			// Appends chunks until read returns no bytes; an I/O error returns null instead of
			// partial text.
			int BUFFER_SIZE = 8096;
			int readLen = -1;
			byte[] buffer = new byte[BUFFER_SIZE];
			sb = new StringBuilder();
			while ((readLen = is.read(buffer)) > 0) {
				sb.append(new String(buffer, 0, readLen));
			}
		} catch (IOException e) {
			sb = null;
			e.printStackTrace();
		}
		if (sb != null) {
			return sb.toString();
		}
		return null;
	}
	
	/**读取字节数据*/
	private byte[] readBytes(InputStream is) {
		byte[] bytes = null;
		try {
			// The array is sized from available() and filled with a single read.
			int contentLen = is.available();
			bytes = new byte[contentLen];
			is.read(bytes);
		} catch (IOException e) {
			bytes = null;
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * 绘制当前帧
	 * @param canvas 画布
	 * @return true:绘制成功 false:无法绘制
	 */
	boolean draw(Canvas canvas, int angle, int w, int h, int faceW, int faceH,
			int[] eye1, int[] eye2, int[] nose, RectF faceFrame)
	{
		if (!prepared) {
			return false;
		}
		// The index comes from elapsed time and wraps around. With frameDuration 40 and elapsed
		// 1000, (int)(1000/40) = 25, and with 10 frames 25 % 10 = 5.
		int frameIndex = (int) (elapsed / frameDuration) % frameCount;
		draw(canvas, frameIndex, true, angle, w, h, faceW, faceH, eye1, eye2, nose, faceFrame);
		return true;
	}
	
	/**
	 * 绘制指定帧
	 * @param canvas
	 * @param frameIndex
	 * @param angle 旋转角度
	 */
	void draw(Canvas canvas, int frameIndex, boolean isReset,
			final int angle, int w, int h, final int faceW, final int faceH, int[] eye1, int[] eye2, int[] nose, RectF faceFrame)
	{
		// Draws the layers of one frame from the last item to the first. Layer sizes scale with
		// faceFrame width against 390: a face 195 wide draws a 200x100 item at 100x50.
		if (!prepared) {
			return;
		}
		
		//取当前帧的图片列表
		ArrayList<FrameItem> list = frames.get(frameIndex);

		//创建图片
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cvFace = new Canvas(bitmap);
		
		Rect dstRect = null;
		Matrix matrix = null;
		double ratio = faceFrame.width() / 390.0;
		// Eye data is needed for align 3 and 4 and for the mode 2 rotation; nose is read only in
		// those cases.
		boolean isEyesOK = eye1 != null;

		//初始化每个 FrameItem的位置
		for (int idx = list.size() - 1; idx >= 0; idx--)
		{
			FrameItem item = list.get(idx);
			dstRect = null;
			matrix = null;

			if (isEyesOK) 
			{
				if (item.align == 3) {
					//缩放
					int imageH = (int) (item.height * ratio);
					int imageW = (int) (item.width * ratio);

					// align 3 centres the scaled layer on the nose point.
					int imageY = nose[1] - imageH / 2;
					int imageX = nose[0] - imageW / 2;

					dstRect = new Rect(imageX, imageY, imageX + imageW, imageY + imageH);
				} 
				else if (item.align == 4) 
				{
					//尺寸 等比例缩放
					int imageH = (int) (item.height * ratio);
					int imageW = (int) (item.width * ratio);

					//中间
					int imageX = (eye1[0] + eye2[0]) / 2 - imageW / 2;

					int imageY = 0;
					// align 4 centres the layer between the eyes horizontally, and vertically
					// halfway between the higher eye and the nose. Eyes at y 100 and 110 with the
					// nose at y 160 give dist 60 and a centre at 130.
					int dist = nose[1] - Math.min(eye1[1], eye2[1]);
					imageY = nose[1] - dist / 2 - imageH / 2;
					
					dstRect = new Rect(imageX, imageY, imageX + imageW, imageY + imageH);
				}
			}
			
			// align 5 puts the layer just above faceFrame, 6 just below it and 0 centred on it;
			// none of these needs eye data.
			if (item.align == 5) {
				//尺寸 等比例缩放
				int imageH = (int) (item.height * ratio);
				int imageW = (int) (item.width * ratio);

				int imageX = (int) (faceFrame.left + faceFrame.width()/2.0f) - imageW / 2;
				int imageY = (int) (faceFrame.top - imageH);

				dstRect = new Rect(imageX, imageY, imageX + imageW, imageY + imageH);
			} 
			else if (item.align == 6)
			{
				//尺寸 等比例缩放
				int imageH = (int) (item.height * ratio);
				int imageW = (int) (item.width * ratio);

				int imageX = (int) (faceFrame.left + faceFrame.width()/2 - imageW / 2 );
				int imageY = (int) faceFrame.bottom;

				dstRect = new Rect(imageX, imageY, imageX + imageW, imageY + imageH);
			} 
			else if (item.align == 0)
			{
				//尺寸 等比例缩放
				int imageH = (int) (item.height * ratio);
				int imageW = (int) (item.width * ratio);

				int imageX = (int) (faceFrame.left + faceFrame.width()/2 - imageW / 2 );
				int imageY = (int) (faceFrame.top + faceFrame.height()/2 - imageH / 2 );

				dstRect = new Rect(imageX, imageY, imageX + imageW, imageY + imageH);
			}			
			else if (item.mode == 1) 
			{
				// With none of those alignments, mode 1 places the item unscaled at a fraction of
				// the canvas: relativePos (0.5, 0.25) on 720x1280 puts its top-left corner at
				// (360, 320).
				int relativeX = (int) (w * item.relativePos[0]);
				int relativeY = (int) (h * item.relativePos[1]);
				dstRect = new Rect(relativeX, relativeY, relativeX + item.width, relativeY + item.height);
				matrix = null;
			}

			// Items without a placement or a usable bitmap are skipped. END keeps the image's
			// aspect ratio and aligns it to the right and bottom of dstRect.
			if (dstRect != null && item.bitmap != null && !item.bitmap.isRecycled()) {
				//图片大小
				RectF imageRtf = new RectF(0, 0, item.bitmap.getWidth(), item.bitmap.getHeight());
				//dstRectF用来定位
				RectF dstRectF = new RectF(dstRect);

				//缩放到目标区域
				matrix = new Matrix();
				matrix.setRectToRect(imageRtf, dstRectF, Matrix.ScaleToFit.END);

				//mode 为 2 且有眼睛坐标时旋转
				if (item.mode == 2 && isEyesOK) {
					// The pivot lies one third of the way from eye1 to eye2, at (2*eye1 + eye2)/3.
					matrix.postRotate(angle, (eye1[0] + eye1[0] + eye2[0]) / 3, (eye1[1] + eye1[1] + eye2[1]) / 3);
				}

				paint.setTextSize(40);
				paint.setStyle(Paint.Style.STROKE);

				//画到临时画布上
				cvFace.drawBitmap(item.bitmap, matrix, paint);
			}
		}

		cvFace.save();

		//把临时画布贴到预览画面
		RectF dstRectF = new RectF(0, 0, w, h);
		RectF srcRectF = new RectF(0, 0, w, h);
		matrix = new Matrix();
		// Source and destination are the same rectangle, so this matrix is identity and the
		// offscreen bitmap is drawn 1:1.
		matrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/**读取结果*/
	private class ReadResult {
		byte[] bytes;
		String text;
	}

	/**资源来源类型*/
	private enum SourceType {
		ASSETS, SDCARD, NONE
	}

	/**读取模式*/
	private  enum ReadMode {
		STRING, BYTES
	}
	
}
