/*
 * Engine is the hub that ties the application together. Constructing it with a
 * GenericErrorListener stores it as the static instance, builds the status, properties and curve
 * managers, and creates a TTLFS whose errors come back through errorOccured to that listener.
 * openRawFile hands a Resource to a background thread. That thread calls createImageDescriptor,
 * which opens local files directly or first downloads SFTP and FTP files into the tmp directory,
 * then registerImageDescriptor stores the descriptor in openFiles keyed by resource and notifies
 * FileOpenedListeners. getInstance returns null until the constructor has run once.
 */
package net.obnelin.rawview;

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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import net.obnelin.filesystem.ErrorListener;
import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.filesystem.ftp.FtpFSAccessor;
import net.obnelin.filesystem.ftp.FtpResource;
import net.obnelin.filesystem.local.LocalResource;
import net.obnelin.filesystem.sftp.SftpFSAccessor;
import net.obnelin.filesystem.sftp.SftpResource;
import net.obnelin.rawlib.AnotherHighQualityTransformStrategy;
import net.obnelin.rawlib.RawFactory;
import net.obnelin.rawlib.RawFile;
import net.obnelin.rawview.transformplugins.BufferedImageTransform;

/**
 *   Engine is the core class of Rrraw!. It controls the other important parts 
 *   and came so far as being singleton
 */
public class Engine implements ErrorListener {
  /**
   *   Constant: Subpath of the temporary directory
   */
  public static final String TEMP = new StringBuffer("tmp").append(File.separator).toString();
  /**
   *   List of open files
   */
  private HashMap openFiles   = new HashMap();
  /**
   *   List of FileOpenListeners
   */
  private Collection openListeners   = new ArrayList();
  /**
   *   List of FileSelectListeners
   */
  private Collection selectListeners = new ArrayList();
  /**
   *   The engines FileSystem
   */
  private TTLFS fs         = new TTLFS("Rrraw!");
  /**
   *   The status manager
   */
  private StatusManager statusManager = null;
  /**
   *   The preferences manager
   */
  private PropertiesManager propertiesManager = null;
  /**
   *   The curve manager
   */
  private CurveManager curveManager = null;
  /**
   *   Do we allow opening multiple files?
   */
  private boolean multiple = true;
  /**
   *   Singleton instance
   */
  private static Engine instance = null;
  /**
   *   Global error listener
   */
  private GenericErrorListener errorListener = null;

  /**
   * The static instance is assigned before the managers are built, so code these constructors
   * reach through getInstance already sees this engine; building a second Engine replaces the
   * instance for every later caller.
   */
  public Engine(GenericErrorListener listener) {
    instance = this;
    errorListener = listener;
    statusManager = new StatusManager();
    propertiesManager = new PropertiesManager();
    curveManager = new CurveManager();
    // Registering the engine as the file system's error listener routes file system errors through
    // errorOccured to the GenericErrorListener.
    fs.setErrorListener(this);
  }

  /**
   * Returns the most recently constructed Engine, or null if none has been constructed yet.
   */
  public static Engine getInstance() {
    return instance;
  }

  public StatusManager getStatusManager() {
    return statusManager;
  }

  public PropertiesManager getPropertiesManager() {
    return propertiesManager;
  }

  public CurveManager getCurveManager() {
    return curveManager;
  }

 /**
  *   This method restarts the filesystem.
  *   Used to ensure new filesystems are picked up
  */
  public TTLFS restartFs() {
    // Callers that kept the old TTLFS go on using it, so they must switch to the returned instance
    // to see newly configured file systems.
    fs = null;
    // Only a hint to the JVM to collect the dropped file system; the new one is created
    // regardless.
    System.gc();
    fs = new TTLFS("Rrraw!");
    // Without this the new file system would not report its errors to the engine.
    fs.setErrorListener(this);
    return fs;
  }

  public TTLFS getFs() {
    return fs;
  }

  /**
   * Unlike restartFs, this does not register the engine as error listener on the given file
   * system.
   */
  public void setFs(TTLFS fs) {
    this.fs = fs;
  }


  /**
   *   Try to open a RawFile given an arbitrary Resource.
   */
  public void openRawFile(Resource file) {
    // With multiple files disallowed, every open descriptor is removed from openFiles and its
    // window closed before the new file is loaded.
    if (!multiple) {
      Iterator i = openFiles.values().iterator();
      while (i.hasNext()) {
        ImageDescriptor desc = (ImageDescriptor)i.next();
        // Removing through the iterator keeps the loop free of ConcurrentModificationException
        // while walking the map's values.
        i.remove();
        desc.getActiveWindow().closeWindow();
        desc = null;
      }
    }

    final Resource f = file;
    // Loading runs on a new thread so the caller returns at once; registration and the fileOpened
    // events therefore happen on that thread, not the caller's.
    new Thread() {
      public void run() {
        ImageDescriptor desc = createImageDescriptor(f);
        // A null descriptor, from an unsupported resource, a failed download or an undecodable
        // image, is dropped without an event.
        if (desc != null) { registerImageDescriptor(f, desc); }
      }
    }.start();
  }

  /**
   *   Transparently creates ImageDescriptors.
   */
  public ImageDescriptor createImageDescriptor(Resource file) {
    // Returns null on every failure path: an unknown Resource subtype, an SFTP accessor that stays
    // disconnected, exceptions that leave rawFile null, or an image that does not decode. I/O and
    // protocol exceptions are printed rather than rethrown.
    RawFile rawFile  = null;
    try {
      if (file instanceof LocalResource) {
        //create Rawfile directly
        rawFile = RawFactory.OpenFile(((LocalResource)file).getFile());
        // The status manager receives progress events while the raw file is read and decoded.
        if (rawFile != null) { rawFile.addProgressListener(statusManager); }
      } else if (file instanceof SftpResource) {
        //download file to tempdir
        SftpResource sftp = (SftpResource) file;
        File tempFile = null;
        // The tmp directory is relative to the working directory, and mkdir creates only its last
        // level.
        if (!new File(TEMP).exists()) { new File(TEMP).mkdir(); }

        int mode = ChannelSftp.OVERWRITE;
        //get accessor
        SftpFSAccessor accessor = sftp.getAccessor();
        // The connection is refreshed first; if it is still down afterwards the method gives up
        // with null.
        accessor.refreshConnection();
        if (!accessor.isConnected()) { return null; }
        try {
          // A fresh sftp channel is opened on the accessor's session for each download and
          // disconnected once the copy is done.
          Channel cha = accessor.getSession().openChannel("sftp");
          cha.connect();
          ChannelSftp channel = (ChannelSftp)cha;

          // tempFileFor throws IOException for names that resolve outside tmp; the outer handler
          // catches it, so the method returns null.
          tempFile = tempFileFor(sftp.getFileName());

          // The remote path is the resource path concatenated with the file name, so the path is
          // expected to end with a separator; the status manager doubles as transfer progress
          // monitor.
          InputStream in = channel.get(new StringBuffer(sftp.getPath()).append(sftp.getFileName()).toString(), getInstance().getStatusManager(), mode);

          try{
            FileOutputStream out=new FileOutputStream(tempFile);
            // Copies in 16 KiB chunks; the loop stops when read returns -1 at end of stream.
            byte[] buf=new byte[16*1024];
            int len;
            while((len=in.read(buf))>0){
              out.write(buf, 0, len);
            }
            in.close();
            out.close();
          } catch (FileNotFoundException e2) { e2.printStackTrace(); }
            catch (IOException e) { e.printStackTrace(); }
          channel.disconnect();

          // The raw file is opened from the local copy, so the descriptor keeps the remote
          // resource while its RawFile refers to the file in tmp.
          rawFile = RawFactory.OpenFile(tempFile);
          if (rawFile != null) { rawFile.addProgressListener(statusManager); }
        } catch (JSchException e1) { e1.printStackTrace(); }
        catch (SftpException e) { e.printStackTrace(); }
      } else if (file instanceof FtpResource) {
        //download file to tempdir
        FtpResource ftp = (FtpResource) file;
        File tempFile = null;
        if (!new File(TEMP).exists()) { new File(TEMP).mkdir(); }
        //get accessor
        FtpFSAccessor accessor = ftp.getAccessor();
        //download file
        tempFile = tempFileFor(ftp.getFileName());
        // The status manager is told the expected size before the transfer starts.
        statusManager.startFtp(ftp.size());
        try { 
          accessor.getFtp().getBinaryFile(ftp.getPath() + ftp.getFileName(), tempFile.getAbsolutePath(), statusManager);
          //create rawFile
          rawFile = RawFactory.OpenFile(tempFile);
          if (rawFile != null) { rawFile.addProgressListener(statusManager); }
        } catch (FtpException e1) { e1.printStackTrace(); }
        // Reached both after a successful download and after an FtpException, since that is caught
        // just above.
        statusManager.stopFtp();
      } else {
        return null;
      }
    } catch (OutOfMemoryError e) {
      // Execution continues to the null check below instead of propagating the error.
      errorListener.errorOccured("Out of memory", "Could not open a new file.");
    } catch (FileNotFoundException e) { e.printStackTrace(); } 
      catch (IOException e) { e.printStackTrace(); }
    if (rawFile == null) { return null; }
    //ImageDescriptor
    ImageDescriptor desc = new ImageDescriptor(file, rawFile);
    // A raw file that fails to decode could not be opened either.
    if (desc.getRawImage() == null) { return null; }
    return desc;
  }

  /**
   *   Returns the local file in the temporary directory for the given file name.
   */
  private static File tempFileFor(String name) throws IOException {
    // Builds tmp/name and compares canonical paths: "img.crw" resolves to something like
    // /work/tmp/img.crw and passes, while "../img.crw" resolves to /work/img.crw and is rejected.
    File tempFile = new File(new StringBuffer(TEMP).append(name).toString());
    // The trailing separator keeps a sibling directory such as tmp2 from passing the prefix test.
    String base = new File(TEMP).getCanonicalPath() + File.separator;
    if (!tempFile.getCanonicalPath().startsWith(base)) {
      throw new IOException("Invalid file name: " + name);
    }
    return tempFile;
  }

  public void registerImageDescriptor(Resource res, ImageDescriptor desc) {
    // A resource already present keeps its old descriptor, and no event fires; the new descriptor
    // is simply discarded.
    if (!openFiles.containsKey(res)) {
      openFiles.put(res, desc);
      fireFileOpened(desc);
    }
  }

  public ImageDescriptor getImageDescriptor(Resource res) {
    if (openFiles.containsKey(res)) {
      return (ImageDescriptor)openFiles.get(res);
    } else {
      return null;
    }
  }

  /**
   *  This method executes an array of BufferedImageTransform objects
   */
  public BufferedImage buildImage(ImageDescriptor desc, Object[] transforms) {
    // The preview may come from the descriptor's cache; each transform then receives the previous
    // transform's output.
    BufferedImage source = desc.getPreview(new AnotherHighQualityTransformStrategy());
    BufferedImage temp   = null;
    for(int i=0; i<transforms.length; i++) {
      BufferedImageTransform t = (BufferedImageTransform)transforms[i];
      try {
        // If transform i runs out of memory, temp keeps the previous output, so source is
        // unchanged; if the first transform fails, temp is still null and source becomes null.
        temp   = t.apply(desc, source);
      } catch (OutOfMemoryError e) {
        errorOccured("Out of memory error while "+t.getName(), "");
      }
      source = temp;
      System.gc(); //To restore some space of memory
    }
    return source;
  }

  /**
   *   Closes the given image.
   */
  public void closeRawFile(ImageDescriptor desc) {
    // Only forgets the descriptor: its window is not closed and no listener is notified.
    openFiles.remove(desc.getResource());
  }

  /**
   *  Adds a FileOpenedListener to Engines internal listener list
   */
  public void addFileOpenedListener(FileOpenedListener listener) {
    openListeners.add(listener);
  }

  /**
   *  Fires a "fileOpened" event to all registered listeners.
   */
  public void fireFileOpened(ImageDescriptor desc) {
    // Listeners are called in registration order on the calling thread, which for openRawFile is
    // its worker thread.
    for(int i=0;i<openListeners.size(); i++) {
      ((FileOpenedListener)((ArrayList)openListeners).get(i)).fileOpened(desc);
    }
  }

  /**
   *  Adds a FileSelectListener to Engines internal listener list
   */
  public void addFileSelectedListener(FileSelectedListener listener) {
    selectListeners.add(listener);
  }

  /**
   *  Fires a "fileSelected" event to all registered listeners.
   */
  public void fireFileSelected(ImageDescriptor desc) {
    for(int i=0;i<selectListeners.size(); i++) {
      ((FileSelectedListener)((ArrayList)selectListeners).get(i)).fileSelected(desc);
    }
  }

  /**
   * Takes effect only for later openRawFile calls; files already open stay open.
   */
  public void setMultipleAllowed(boolean allowed) {
    multiple = allowed;
  }

  public boolean isMultipleAllowed() {
    return multiple;
  }

  public void setErrorListener(GenericErrorListener listener) {
    errorListener = listener;
  }

  /**
   * Receives errors from the TTLFS, as its ErrorListener, and from buildImage, and forwards both
   * to the GenericErrorListener.
   */
  public void errorOccured(String message, String details) {
    errorListener.errorOccured(message, details);
  }
}
