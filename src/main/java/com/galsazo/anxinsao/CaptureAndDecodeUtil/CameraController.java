package com.galsazo.anxinsao.CaptureAndDecodeUtil;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.ScreenUtil;
import com.galsazo.anxinsao.zxing.camera.AutoFocusManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it. The implementation encapsulates the steps needed to take
 * preview-sized images, which are used for both preview and decoding.
 */
public class CameraController {

	public static String TAG = "CameraManager";

	private Context context;

	/**
	 * One path per device: legacyCamera below LOLLIPOP, the camera2 fields from LOLLIPOP on. Each
	 * else-if on LOLLIPOP always holds when reached.
	 */
	private Camera legacyCamera;
	
	private volatile CameraDevice cameraDevice;
	private CameraCharacteristics cameraCharacteristics;
	private CameraCaptureSession captureSession;
	private CaptureRequest.Builder captureRequestBuilder;
	private volatile CaptureRequest previewRequest;
	private ImageReader imageReader;
	private Surface previewSurface;
	private Handler cameraHandler;

	
	/**
	 * -1 is what the first legacy open passes to CameraConfigUtil.openCamera; afterwards this
	 * holds AppConstants.selectedCameraId.
	 */
	private int cameraId = -1;
	private String cameraIdString = null;

	/**
	 * Becomes true once, on the first open. close does not reset it, so a pending framing request
	 * is applied at most once.
	 */
	private boolean initialized;
	private boolean previewing;
	private PreviewFrameHandler previewCallback;
	private AutoFocusManager autoFocusManager;

	/**
	 * 0 means no pending request. setManualFramingRect stores a size here before initialization,
	 * and open consumes it.
	 */
	private int requestedFramingWidth;
	private int requestedFramingHeight;

	public CameraController(Context context) {
		this.context = context;
		this.initialized = false;
		this.previewing = false;
		this.requestedFramingWidth = 0;
		this.requestedFramingHeight = 0;
	}

	// 取景框最小/最大的尺寸
	private static final int MIN_FRAME_WIDTH = 240;
	private static final int MIN_FRAME_HEIGHT = 240;
	private static final int MAX_FRAME_WIDTH = 1200; // = 5/8 * 1920
	private static final int MAX_FRAME_HEIGHT = 675; // = 5/8 * 1080
	// 取景框实际的尺寸：
	private Rect framingRect = null;
	private Rect framingRectInPreview = null;

	/**
	 * @param holder
	 *            The surface object which the camera will draw preview frames
	 *            into.
	 * @throws IOException
	 *             Indicates the camera driver failed to open.
	 */
	public void open(SurfaceHolder holder) throws IOException {
		// 1、创建Camera对象；
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// cameraId is read before being replaced, so a new selectedCameraId takes effect on the
			// next open.
			legacyCamera = CameraConfigUtil.openCamera(cameraId, legacyCamera);
			cameraId = AppConstants.selectedCameraId;

			if (!initialized) {
				CameraConfigUtil.initFromCameraParameters(context, legacyCamera, cameraId);
				if (requestedFramingWidth > 0 && requestedFramingHeight > 0) {
					setManualFramingRect(requestedFramingWidth,
							requestedFramingHeight);
					requestedFramingWidth = 0;
					requestedFramingHeight = 0;
				}
				initialized = true;
				Log.i(TAG, "initialized!!!");
			}

			// 2、得到Camera的Parameters对象；
			// 3、设置Parameters对象：主要是设置预览图片的分辨率
			Camera.Parameters parameters = legacyCamera.getParameters();
			// Saved before setDesiredCameraParameters so the original settings can be restored if
			// the camera rejects the new ones.
			String parametersFlattened = parameters == null ? null : parameters
					.flatten(); // Save these, temporarily
			try {
				CameraConfigUtil.setDesiredCameraParameters(context, legacyCamera, false);
			} catch (RuntimeException re) {
				// 如果相机不接受参数，恢复保存的参数并以安全模式重新配置
				Log.w(TAG,
						"Camera rejected parameters. Setting only minimal safe-mode parameters");
				Log.i(TAG, "Resetting to saved camera params: "
						+ parametersFlattened);
				// Reset:
				if (parametersFlattened != null) {
					parameters = legacyCamera.getParameters();
					// Restore, then retry in safe mode. With nothing saved there is no retry.
					parameters.unflatten(parametersFlattened);
					try {
						legacyCamera.setParameters(parameters);
						CameraConfigUtil.setDesiredCameraParameters(context, legacyCamera, true);
					} catch (RuntimeException re2) {
						// 安全模式参数也被拒绝，不再配置
						Log.w(TAG,
								"Camera rejected even safe-mode parameters! No configuration");
					}
				}
			}
			// 4、将用于实时显示预览图片的SurfaceHolder对象设置给Camera
			legacyCamera.setPreviewDisplay(holder);
			previewCallback = new PreviewFrameHandler(context);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//1、开启相机，得到封装用于配置相机的CaptureRequest.Builder
				cameraHandler = Camera2Util.openCamera(context, cameraIdString, new CameraDevice.StateCallback() {
				// Runs later on cameraHandler's thread. cameraDevice is set last, so isOpen() holds
				// only once captureRequestBuilder and previewSurface are ready.
				@Override
				public void onOpened(CameraDevice camera) {
					Log.i(TAG, "Opening camera #" + camera.getId());
					cameraIdString = AppConstants.currentCameraId;
					
					try {
						captureRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
					} catch (CameraAccessException e) {
						e.printStackTrace();
						// without a request there is no preview: the camera stays closed
						camera.close();
						return;
					}
					
					if (!initialized) {
					// Sets JPEG_ORIENTATION on this builder and fills the static sizes that
					// findPreviewSizeForScreen falls back on.
					Camera2Util.configureCameraOrientation(context, captureRequestBuilder, cameraIdString);
						if (requestedFramingWidth > 0 && requestedFramingHeight > 0) {
							setManualFramingRect(requestedFramingWidth, requestedFramingHeight);
							requestedFramingWidth = 0;
							requestedFramingHeight = 0;
						}	
						initialized = true;
						Log.i(TAG, "initialized!!!");
						}
					previewSurface = holder.getSurface();
					captureRequestBuilder.addTarget(previewSurface);
					cameraDevice = camera;
				}
				
				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
					cameraDevice = null;
				}
				
				@Override
				public void onError(CameraDevice camera, int error) {
					Log.i(TAG,"can not open camera.");
					camera.close();
					cameraDevice = null;
				}
			});
				
			// 2、读取相机 id 并获取相机特性
			cameraIdString = AppConstants.currentCameraId;
			// Camera2Util.openCamera set currentCameraId synchronously ("0" for a null id), so it is
			// available here before onOpened.
			if (cameraIdString == null) {
				Log.i(TAG,"camera id null!!");
				throw new RuntimeException("no camera!");
			}else {
				try {
					CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
					cameraCharacteristics = manager.getCameraCharacteristics(cameraIdString);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}

			}

			// 3、创建/配置拍照时能用的ImageReader。
			Size largest = Camera2Util.getLargestPictureSize(cameraCharacteristics);
			// Two buffers let acquireLatestImage drop an older image in favour of the newest.
			imageReader = ImageReader.newInstance(largest.getWidth(),largest.getHeight(),ImageFormat.JPEG, 2);
		}
	}

	/**
	 * Sets a framing rect of the given size, centered on the screen. If the
	 * camera is not initialized yet, the size is remembered and applied later.
	 * @param width
	 *            The requested framing rect width.
	 * @param height
	 *            The requested framing rect height.
	 */
	public synchronized void setManualFramingRect(int width, int height) {
		// Example: on a 1080x1920 screen, a 1200x600 request is clamped to 1080 wide, giving left
		// 0 and top 660.
		if (initialized) {// 确保相机已经初始化
			// 计算屏幕尺寸
			Point screenResolution = ScreenUtil.getScreenSize(context);
			// 如果传进来的取景框比屏幕还大，那么减小取景框的大小
			if (width > screenResolution.x) {
				width = screenResolution.x;
			}
			if (height > screenResolution.y) {
				height = screenResolution.y;
			}
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width,
					topOffset + height);
			Log.d(TAG, "Calculated manual framing rect: " + framingRect);
			// Cleared so getFramingRectInPreview recomputes from the new rect.
			framingRectInPreview = null;
		} else {
			// 如果相机尚未初始化，那么就记下该请求，初始化时再应用
			requestedFramingWidth = width;
			requestedFramingHeight = height;
		}
	}

	/**
	 * Closes the camera driver if still in use.
	 */
	public void close() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CameraConfigUtil.releaseCamera(legacyCamera);
			legacyCamera = null;
			framingRect = null;
			framingRectInPreview = null;
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (captureSession != null) {
				captureSession.close();
				captureSession = null;
			}
			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}
			if (imageReader != null) {
				imageReader.close();
			}
			framingRect = null;
			framingRectInPreview = null;
		}
	}

	/**
	 * 检查相机是否开启
	 */
	public synchronized boolean isOpen() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		return legacyCamera != null;
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return cameraDevice != null;
		}else {
			return false;
		}
	}

	/**
	 * @param newSetting
	 *            if {@code true}, light should be turned on if currently off.
	 *            And vice versa.
	 */
	public void setTorch(boolean newSetting) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Acts only when the state changes. Autofocus is stopped around the change, and a new
			// manager is started afterwards if one existed.
			if (legacyCamera != null && newSetting != CameraConfigUtil.getTorchState(legacyCamera)) {
				boolean wasAutoFocusManager = autoFocusManager != null;
				if (wasAutoFocusManager) {
					autoFocusManager.stop();
					autoFocusManager = null;
				}
				CameraConfigUtil.setTorch(context, legacyCamera, newSetting);
				if (wasAutoFocusManager) {
					autoFocusManager = new AutoFocusManager(context, legacyCamera);
					autoFocusManager.start();
				}
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The torch needs an AE mode without auto flash; frames asked for from now on use it.
			if (captureRequestBuilder != null) {
				captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, newSetting
						? CaptureRequest.CONTROL_AE_MODE_ON : CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
				captureRequestBuilder.set(CaptureRequest.FLASH_MODE, newSetting
						? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
				if (previewRequest != null) {
					previewRequest = captureRequestBuilder.build();
				}
			}
		}
	}

	/**
	 * 获取取景框的尺寸
	 * 在实时预览时，扫描框是整个手机屏幕的一个小矩形
	 * @return A rectangle in terms of the screen.
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			// legacyCamera is only set on the legacy path, so with camera2 no default rect is computed
			// and only a manual rect is returned.
			if (legacyCamera == null) {
				Log.i(TAG, "camera null : no frame.");
				return null;// 打开相机失败后
			}
			Point screenResolution = ScreenUtil.getScreenSize(context); // 屏幕大小，全屏幕大小
			if (screenResolution == null) {
				Log.i(TAG, "screen resolution null : no frame.");
				// Called early, before init even finished
				return null;
			}
			// Example: screen width 1080 gives 5/8 = 675 for both sides, which is within both
			// limits, so the result is a 675x675 square centred on screen.
			int width = findDesiredDimensionInRange(screenResolution.x,
					MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);// 最佳宽度
			// 高度同样按屏幕宽度计算
			int height = findDesiredDimensionInRange(screenResolution.x,
					MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);// 最佳高度
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width,
					topOffset + height);
			Log.d(TAG, "Calculated framing rect: " + framingRect);
		}
		return framingRect;
	}

	private static int findDesiredDimensionInRange(int resolution, int hardMin,
			int hardMax) {
		// Example: 320 gives 200, raised to 240; 2160 gives 1350, capped at the maximum.
		int dim = 5 * resolution / 8; // Target 5/8 of each dimension
		// 屏幕尺寸*5/8 < 最小值：取最小值
		if (dim < hardMin) {
			return hardMin;
		}
		// 屏幕尺寸*5/8 > 最大值：取最大值
		if (dim > hardMax) {
			return hardMax;
		}
		return dim;
	}

	/**
	 * Maps the framing rect from screen coordinates into camera preview
	 * coordinates.
	 */
	public synchronized Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect framingRectCopy = getFramingRect();
			if (framingRectCopy == null) {
				return null;// 因为打开相机失败
			}
			// Example: with screen 1080x1920, camera 1280x720, left 202 and top 622, left becomes
			// 202 * 720 / 1080 = 134 and top becomes 622 * 1280 / 1920 = 414, truncated by integer
			// division.
			Rect showingRect = new Rect(framingRectCopy);
			Point cameraResolution = legacyCamera != null ? CameraConfigUtil.getCameraResolution(context,
					legacyCamera.getParameters()) : Camera2Util.findPreviewSizeForScreen(context, cameraCharacteristics);
			Point screenResolution = ScreenUtil.getScreenSize(context);

			if (cameraResolution == null || screenResolution == null) {
				// Called early, before init even finished
				return null;
			}

			// 相机分辨率的宽高与屏幕相反，需要交换坐标轴计算
			showingRect.left = showingRect.left * cameraResolution.y
					/ screenResolution.x;
			showingRect.right = showingRect.right * cameraResolution.y
					/ screenResolution.x;
			showingRect.top = showingRect.top * cameraResolution.x
					/ screenResolution.y;
			showingRect.bottom = showingRect.bottom * cameraResolution.x
					/ screenResolution.y;
			// Kept until setManualFramingRect or close clears it.
			framingRectInPreview = showingRect;
		}
		Log.i("framingRectInPreview:", "" + framingRectInPreview);
		return framingRectInPreview;
	}


	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 */
	public synchronized void startPreview() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Camera theCamera = legacyCamera;
			// The previewing flag stops a second call from restarting preview or replacing the
			// focus manager.
			if (theCamera != null && !previewing) {
				theCamera.startPreview();
				previewing = true;
				autoFocusManager = new AutoFocusManager(context, legacyCamera);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The session needs both the preview surface and the ImageReader surface.
			if (cameraDevice != null && previewSurface != null) {
				try {
					Log.i(TAG,"create capture session");
					cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
							new CameraCaptureSession.StateCallback() {
								@Override
								public void onConfigured(CameraCaptureSession session) {
									Log.i(TAG,"on configured, cameraDevice == null:" + (cameraDevice == null));
									// onDisconnected or onError may have closed and cleared the
									// device before configuration finished.
									if (cameraDevice != null) {
										captureSession = session;
										// Auto focus should be continuous for camera preview.
										captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
												CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
										// Flash is automatically enabled when necessary.
										captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
												CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
										// previewRequest only becomes non-null here, and
										// requestPreviewFrame waits for it.
										captureRequestBuilder.addTarget(imageReader.getSurface());
										previewRequest = captureRequestBuilder.build();
									}
								}

								@Override
								public void onConfigureFailed(CameraCaptureSession session) {
									Log.i(TAG, "CameraCaptureSession.StateCallback : configure failed!");
								}
							}, cameraHandler);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public synchronized void stopPreview() {
		if (autoFocusManager != null) {
			autoFocusManager.stop();
			autoFocusManager = null;
		}
		if (legacyCamera != null && previewing) {
			previewing = false;
			legacyCamera.stopPreview();
			previewCallback.setHandler(null, 0);
			Log.i(TAG, "stop preview : previewing = false");
		}
	}

	/**
	 * A single preview frame will be returned to the handler supplied. On the
	 * camera2 path the data arrives as byte[] in the message.obj field, with
	 * width and height in message.arg1 and message.arg2, respectively.
	 *
	 * @param handler
	 *            The handler to send the message to.
	 * @param message
	 *            The what value which identifies this message.
	 */
	public synchronized void requestPreviewFrame(final Handler handler,
			final int message) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Camera theCamera = legacyCamera;
			if (theCamera != null && previewing) {
				Log.i(TAG, "camera == null : " + (legacyCamera == null));
				Log.i(TAG, "previewing : " + previewing);
				previewCallback.setHandler(handler, message);
				// One-shot: each call yields at most one frame, so the caller must request again
				// for the next.
				theCamera.setOneShotPreviewCallback(previewCallback);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			try {
				Log.i(TAG, "preview request == null:" + (previewRequest == null));
				Log.i(TAG, "camera2HandlerThreadHandler == null:" + (cameraHandler == null));
				// Waits, without holding the monitor, for the session to be configured and the
				// preview request built; close() ends the wait when configuration never succeeds.
				while (cameraDevice != null) {
					// 等待会话配置完成、预览请求构建好后再发起请求
					if (previewRequest != null) {
						captureSession.setRepeatingRequest(previewRequest,
								new CameraCaptureSession.CaptureCallback() {
									@Override
									public void onCaptureCompleted(CameraCaptureSession session,
											CaptureRequest request, TotalCaptureResult result) {
										super.onCaptureCompleted(session, request, result);
										if (imageReader != null) {
											Image image = imageReader.acquireLatestImage();// 获取图片
											if (image != null) {

												// Repeating is stopped as soon as an image has been
												// obtained.
												try {
													// 已取得一帧图像，停止重复请求
													session.stopRepeating();
												} catch (CameraAccessException e) {
													e.printStackTrace();
												}

												// A JPEG Image has one plane holding the compressed
												// file. The bytes are copied out before close()
												// releases the buffer.
												ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
												byte[] data = new byte[byteBuffer.remaining()];
												byteBuffer.get(data);
												image.close();

												// jpg 数据交给 handler 解码
												Point previewSize = Camera2Util.findPreviewSizeForScreen(context, cameraCharacteristics);
												handler.obtainMessage(message, previewSize.x, previewSize.y, data).sendToTarget();
											}
										}

									}
								}, cameraHandler);
							break;
					}
					wait(50);
				}
			} catch (CameraAccessException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void stopPreviewCallbacks() {
		// legacyCamera is only set on the legacy path
		if (legacyCamera != null) {
			legacyCamera.setOneShotPreviewCallback(null);
			legacyCamera.setPreviewCallback(null);
		}
	}

}
