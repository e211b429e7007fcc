package net.obnelin.rawview.gui;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import ftp.FtpException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.ftp.FtpFSAccessor;
import net.obnelin.filesystem.ftp.FtpResource;
import net.obnelin.filesystem.sftp.SftpFSAccessor;
import net.obnelin.filesystem.sftp.SftpResource;
import net.obnelin.rawlib.RawFactory;
import net.obnelin.rawlib.RawFile;
import net.obnelin.rawview.RawViewFileFilter;

/**
 * Loads thumbnails one at a time on one background thread, caching them by resource.
 */
public class ThumbnailManager {
	/**
	 * Relative to the working directory. Every remote thumbnail is written to the same two file
	 * names, so they are only valid while the single worker uses them.
	 */
	public static final String TEMP = new StringBuffer("tmp").append(File.separator).toString();

	private static ThumbnailManager instance = null;

	private Map thumbnails = null;

	private List queue = null;

	private Thread worker = null;

	public ThumbnailManager() {
		thumbnails = Collections.synchronizedMap(new HashMap());

		queue = Collections.synchronizedList(new ArrayList());

		// The last instance built becomes the shared one, even one made with new rather than
		// getInstance.
		instance = this;

		worker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					while (queue.size() > 0) {
						// The element stays at the head while it is processed and is removed only
						// afterwards. An exception that is not caught kills the worker, which
						// cannot be restarted.
						QueueElement element = (QueueElement) queue.get(0);

						if (!RawViewFileFilter.supportedFileType(element.resource
								.getFileName())) {
							queue.remove(0);
							continue;
						}

						// Local and cached resources are read straight from getFile. Remote ones
						// are downloaded to TEMP first.
						if (element.resource.getLocality() == Resource.LOCAL
								|| element.resource.getLocality() == Resource.CACHED) {
							try {
								RawFile file = RawFactory.OpenFile(element.resource.getFile());

								BufferedImage img = null;

								// Some images are tagged with orientation data, this is
								// contained
								// in the EXIF metadata
								if (file != null) {
									String orientation = null;
									int theta = 0;

									// Any orientation value other than the three matched keeps theta
									// at 0.
									if (file.getExif(RawFactory.TIFF_ORIENTATION) != null)
										orientation = file.getExif(RawFactory.TIFF_ORIENTATION).getSemanticValue();

									if (orientation != null) {
										if (orientation.compareTo("right side, top") == 0)
											theta = 1;
										if (orientation.compareTo("bottom, right side") == 0)
											theta = 2;
										if (orientation.compareTo("left side, bottom") == 0)
											theta = 3;
									}

									img = file.getThumbnail(RawFile.THUMBNAIL_QUICK);
									img = ImageUtils.rotateImageFailSafe(img, theta);
								}

								// only set the thumbnail if it was possible to produce one
								if (img != null) {
									thumbnails.put(element.resource, img);
								}

								// Called even when img is null, so listeners must accept null. It
								// is not called on an IO exception.
								element.listener.loaded(img);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else if (element.resource.getLocality() == Resource.REMOTE) {
							File file = null;

							if (new File(TEMP).exists() == false)
								new File(TEMP).mkdir();

							Resource res = null;

							if (element.resource instanceof SftpResource) {
								SftpResource sftp = (SftpResource) element.resource;
								res = sftp;

								SftpFSAccessor accessor = sftp.getAccessor();
								accessor.refreshConnection();

								if (accessor.isConnected() == false) {
									System.out.println("STILL NOT CONNECTED AFTER REFRESH!!");
									// The element is dropped and the worker goes on with the next
									// one; a later acquire tries this resource again.
									queue.remove(0);
									continue;
								}

								try {
									Channel cha = accessor.getSession().openChannel("sftp");
									cha.connect();
									ChannelSftp channel = (ChannelSftp) cha;

									// DWNLD THUMB
									if (sftp.getThumbFile().compareTo(sftp.getFileName()) == 0)
										file = new File(new StringBuffer(TEMP).append("sftpcach.dat").toString());
									else
										file = new File(new StringBuffer(TEMP).append("sftpcach.thm").toString());
									int pos = 0;

									InputStream in = channel.get(new StringBuffer(String.valueOf(sftp.getPath())).append(
											sftp.getThumbFile()).toString());

									try {
										FileOutputStream out = new FileOutputStream(file);

										byte[] buf = new byte[1024];
										int len;
										// Stops copying after about 100000 bytes, so only the
										// start of a full file is saved. Streams are not closed if
										// a read fails.
										while (pos < 100000 && (len = in.read(buf)) > 0) {
											pos += len;
											out.write(buf, 0, len);
										}

										in.close();
										out.close();
									} catch (FileNotFoundException e2) {
										e2.printStackTrace();
										file = null;
									} catch (IOException e) {
										e.printStackTrace();
									}

									channel.disconnect();
								} catch (JSchException e1) {
									e1.printStackTrace();
								} catch (SftpException e) {
									e.printStackTrace();
									file = null;
								}
							} // SFTP
							else if (element.resource instanceof FtpResource) {
								FtpResource ftp = (FtpResource) element.resource;
								res = ftp;

								FtpFSAccessor accessor = ftp.getAccessor();

								try {
									// Only a .thm thumb file is downloaded, and file is set only
									// for it and cleared if the download fails, so an earlier
									// load's sftpcach.thm is not read.
									if (ftp.getThumbFile() != null) {
										if (ftp.getThumbFile().toLowerCase().endsWith(".thm")) {
											file = new File(new StringBuffer(TEMP).append("sftpcach.thm").toString());
											accessor.getFtp().getBinaryFile(ftp.getPath() + ftp.getThumbFile(), file.getAbsolutePath());
										}
									}
								} catch (FtpException e1) {
									e1.printStackTrace();
									file = null;
								} catch (IOException e) {
									e.printStackTrace();
									file = null;
								}
							} // ftp

							if (file != null) {
								RawFile rawfile = null;

								try {
									// assumes that the thumbnail on the FTP server
									// ends with *.thm
									rawfile = RawFactory.OpenFile(file);

									BufferedImage img = null;
									// Some images are tagged with orientation data, this is
									// contained
									// in the EXIF metadata
									if (rawfile != null) {
										String orientation = null;
										int theta = 0;

										if (rawfile.getExif(RawFactory.TIFF_ORIENTATION) != null)
											orientation = rawfile.getExif(RawFactory.TIFF_ORIENTATION).getSemanticValue();

										if (orientation != null) {
											if (orientation.compareTo("right side, top") == 0)
												theta = 1;
											if (orientation.compareTo("bottom, right side") == 0)
												theta = 2;
											if (orientation.compareTo("left side, bottom") == 0)
												theta = 3;
										}

										// A .thm file uses the big thumbnail. A full file saved as
										// .dat uses the quick one.
										if (file.getAbsolutePath().toLowerCase().endsWith(".thm")) {
											img = rawfile.getThumbnail(RawFile.THUMBNAIL_BIG);
										} else {
											img = rawfile.getThumbnail(RawFile.THUMBNAIL_QUICK);
										}
										
										
										img = ImageUtils.rotateImageFailSafe(img, theta);
									}

									// only set the thumbnail if it was possible to produce one
									if (img != null) {
										thumbnails.put(res, img);
									}

									element.listener.loaded(img);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						// Removed after processing, so acquire calls made during a load are kept.
						queue.remove(0);
					}

					// Warte bis zum nächsten Mal; the queue is checked again under the lock, so an
					// acquire that came after the loop above is not missed.
					synchronized (Thread.currentThread()) {
						try {
							if (queue.size() == 0) Thread.currentThread().wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}, "Thumbloader");
	}

	/**
	 * Not synchronized; two threads calling this at once can each make a manager.
	 */
	public static ThumbnailManager getInstance() {
		if (instance == null)
			instance = new ThumbnailManager();

		return instance;
	}

	/**
	 * Skips resources already cached, but not ones already queued, so duplicates load twice.
	 * Calling start from two threads can throw IllegalThreadStateException.
	 */
	public void acquire(Resource resource, ThumbnailListener listener) {
		if (isLoaded(resource))
			return;

		queue.add(new QueueElement(resource, listener));

		if (worker.isAlive() == false)
			worker.start();

		synchronized (worker) {
			worker.notify();
		}
	}

	public boolean isLoaded(Resource resource) {
		return thumbnails.containsKey(resource);
	}

	public BufferedImage getThumbnail(Resource resource) {
		return (BufferedImage) (thumbnails.get(resource));
	}
}
