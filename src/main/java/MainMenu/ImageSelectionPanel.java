/*
 * Lets the user manage the report images kept in a directory named after the loaded file: the
 * constructor makes sure that directory exists, then fills a scrolling panel with 150x150
 * thumbnails of each file in it that ImageIO can decode. Add opens a file chooser whose side panel
 * previews the highlighted file on a background worker, then writes a copy scaled to 640 pixels
 * wide as JPEG into that directory, while Delete removes the files behind the selected thumbnails.
 * After either change the preview panel is emptied and rebuilt by listing the directory again, so
 * the directory, not the label list, decides what is shown. Done closes the frame by sending it a
 * window-closing event.
 */
package MainMenu;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;

class ImageSelectionPanel extends JFrame
{
    JButton btnAdd;
    JButton btnDelete;
    JButton btnDone;
    
    JPanel pnlButtons;
    JPanel pnlPreviews;
    JScrollPane previewScrollPane;
    
    /**
     * Holds this frame so the Done handler can send it a closing event.
     */
    JFrame reference;

    JFileChooser jf;
    JLabel imgSelectPreview;
    /**
     * Rebuilt from scratch on every load; the Delete handler reads each label's selection state
     * from here.
     */
    LinkedList<HighlightableJLabel> imagePreviews;
    
    
    File testSpecificImageDir;
    File[] imageFileNamesList;
    
    /**
     * Set from the chooser on each approved Add, then passed to ResizeAndSaveImage.
     */
    String originalImageFullPath;
    String originalImageNoPath;
    
    Border border;

    public ImageSelectionPanel()
    {
        // Must run first: it sets testSpecificImageDir, which LoadImagePreviews lists below.
        CreateImageDirectories();
        
        originalImageFullPath = null;
        originalImageNoPath = null;
        imagePreviews = null;
        
        jf = new JFileChooser();
        
        pnlPreviews = new JPanel(new FlowLayout());
        // The fixed 2160-pixel preferred height lets the panel overflow the 475-pixel scroll pane,
        // so the thumbnails can be scrolled.
        pnlPreviews.setPreferredSize(new Dimension(350,2160));
        previewScrollPane = new JScrollPane(pnlPreviews);
        previewScrollPane.setPreferredSize(new Dimension(350,475));
        
        border = BorderFactory.createLineBorder(Color.BLUE, 5);
        
        reference = this;
        
        getContentPane().setLayout( new BoxLayout( getContentPane(), BoxLayout.Y_AXIS ) );
        pnlButtons = new JPanel();
        pnlButtons.setLayout(new FlowLayout());
        
        btnAdd = new JButton("Add");
        btnDelete = new JButton("Delete");
        btnDone = new JButton("Done");
        
        btnAdd.addActionListener(new ImageSelectionPanel.AddImageButtonClickHandler());
        btnDelete.addActionListener(new ImageSelectionPanel.DeleteImageButtonClickHandler());
        btnDone.addActionListener(new ImageSelectionPanel.DoneButtonClickHandler());
        
        pnlButtons.add(btnAdd);
        pnlButtons.add(btnDelete);
        pnlButtons.add(btnDone);
        
        getContentPane().add(previewScrollPane);
        getContentPane().add(pnlButtons);
        
        LoadImagePreviews();

        setTitle("Report Images");
            
        setResizable(false);
        setSize(275, 475);
        pack();
    }
    
    private void CreateImageDirectories()
    {
        // The path is plain string concatenation with no separator inserted between the two parts.
        testSpecificImageDir = new File(InitDirs.imagesDir + MainMenuUI.strLoadedFileName);

        if (testSpecificImageDir.exists())
        {
            Logging.main("Images directory for " + MainMenuUI.strLoadedFilePath + " exists.");
        }
        else
        {
            Logging.main("Images directory for " + MainMenuUI.strLoadedFilePath + " does not exist. Creating...");
            testSpecificImageDir.mkdirs();
        }
    }
    
    private void LoadImagePreviews()
    {
        // listFiles gives no guaranteed order, so the thumbnail order follows whatever the file
        // system returns.
        imageFileNamesList = testSpecificImageDir.listFiles();

        HighlightableJLabel tmpPreviewImg;
        BufferedImage bim = null;
        Image im;
        imagePreviews = new LinkedList<>();
        
        for (File file : imageFileNamesList) {
            tmpPreviewImg = new HighlightableJLabel(file.getAbsolutePath());
            try
            {
                // ImageIO.read returns null when no reader recognises the file, and may throw on
                // I/O errors; both end up as null here.
                bim = ImageIO.read(file);
            } catch (Exception e){
                bim = null;
            }
            
            // skip files that are not readable images
            if (bim == null)
            {
                continue;
            }
            
            // Every thumbnail is forced to 150x150 whatever its aspect ratio.
            im = bim.getScaledInstance(150, 150, Image.SCALE_FAST);

            tmpPreviewImg.setIcon(new ImageIcon(im));
            tmpPreviewImg.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // push inserts at the head, so the panel shows thumbnails in reverse of the listing
            // order.
            imagePreviews.push(tmpPreviewImg);
        }
        
        for (int i = 0; i < imagePreviews.size(); i++ )
        {
            pnlPreviews.add(imagePreviews.get(i));
        }
        
        // Needed so the layout picks up the children added after a removeAll.
        pnlPreviews.revalidate();
    }
    
    /**
     * This runs on every Add click, but sets up the chooser's preview and its listener only at
     * the first, so each selection change starts one worker.
     */
    private void createAndShowGUI() {
        if (imgSelectPreview != null) {
            return;
        }
        
        imgSelectPreview = new JLabel();
        imgSelectPreview.setPreferredSize(new Dimension(175, 175));
        jf.setAccessory(imgSelectPreview);
        
        jf.setAcceptAllFileFilterUsed(false);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
            "Image Files", "jpg", "jpeg", "png", "gif", "bmp");
        jf.setFileFilter(filter);
        
        // The listener fires for every chooser property change, and each change starts its own
        // worker.
        jf.addPropertyChangeListener(new PropertyChangeListener() {
            
            @Override
            public void propertyChange(final PropertyChangeEvent pe) {
                SwingWorker<Image, Void> worker = new SwingWorker<Image, Void>(){
                    
                    @Override
                    protected Image doInBackground()
                    {
                        // Only a selection change loads a file; other changes return null, and
                        // done then leaves the label as it was.
                        if (pe.getPropertyName()
                            .equals("SelectedFileChangedProperty")) {
                            File f = jf.getSelectedFile();

                            // With no file selected, or a file ImageIO cannot decode (read returns
                            // null, so getScaledInstance throws), control lands in the catch and
                            // the label shows the error text.
                            try (FileInputStream fin = new FileInputStream(f)) {
                                BufferedImage bim = ImageIO.read(fin);
                                return bim.getScaledInstance(178, 170, Image.SCALE_FAST);
                            } catch(Exception e) {
                                imgSelectPreview.setText(" Not valid image/Unable to read");
                                return null;
                            }
                        }
                        return null;
                    }
                
                    @Override
                    protected void done()
                    {
                        try
                        {
                            // done runs only after doInBackground has finished, so the 1 ns
                            // timeout just returns the computed result; an exception thrown in the
                            // background step surfaces here instead.
                            Image i = get(1, TimeUnit.NANOSECONDS);
                            if (i == null)
                            {
                                return;
                            }
                            imgSelectPreview.setIcon(new ImageIcon(i));
                        }
                        catch (Exception e)
                        {
                            imgSelectPreview.setText(" Error occured.");
                        }
                    }
                };
                
                worker.execute();
            }
        });
    }
    
    class AddImageButtonClickHandler implements ActionListener {
        
        @Override
        public void actionPerformed(ActionEvent e) {

            // Sets up the chooser's accessory, filter and listener before the dialog opens; on
            // later clicks this returns at once.
            createAndShowGUI();
            int returnVal = jf.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                originalImageFullPath = jf.getSelectedFile().getAbsolutePath();
                originalImageNoPath = jf.getSelectedFile().getName();
                
                try
                {
                    // Width 640 is the target; the height follows from getScaledDimension.
                    ResizeAndSaveImage(originalImageFullPath, originalImageNoPath, 640);
                }
                catch (Exception ex){}
                
                // Rebuilds from the directory so the newly written copy appears.
                pnlPreviews.removeAll();
                LoadImagePreviews();
            }
        }
    }
    
    private void ResizeAndSaveImage(String originalFullPath, String originalNoPath, int w) throws IOException {
        
        try {
            //output file
            File outputFile = new File(testSpecificImageDir + File.separator + originalNoPath + ".jpg");

            //uncompressed original image
            BufferedImage originalImage = ImageIO.read(new File(originalFullPath));

            //scaled/resized image dimensions
            Dimension scaledImageSize = getScaledDimension(
                    new Dimension(originalImage.getWidth(),originalImage.getHeight()), w);

            //resize the image
            Image resultingImage = originalImage.getScaledInstance(scaledImageSize.width, 
                    scaledImageSize.height, Image.SCALE_DEFAULT);

            // A new TYPE_INT_RGB image has no alpha channel and starts with all pixels zero, so
            // transparent areas of a PNG or GIF come out black in the JPEG.
            BufferedImage outputImage = new BufferedImage(scaledImageSize.width, 
                    scaledImageSize.height, BufferedImage.TYPE_INT_RGB);

            //draw the resized image
            outputImage.getGraphics().drawImage(resultingImage, 0, 0, null);

            //write the resized and compressed image
            ImageIO.write(outputImage, "jpg", outputFile);
        }
        catch(Exception anyEx)
        {
            // Errors are logged here and not rethrown, so the caller's catch receives none from
            // this body.
            Logging.main("ERROR: ResizeAndSaveImage()");
            Logging.main(anyEx.toString());
        }
    }
    
    class DeleteImageButtonClickHandler implements ActionListener {

        /**
         * Only the most recently deleted file stays referenced between clicks.
         */
        File fileToDelete;
        
        @Override
        public void actionPerformed(ActionEvent e) {
            
            for (int i = 0; i < imagePreviews.size(); i++)
            {
                // Each label that reports itself selected has its file removed from disk.
                if (imagePreviews.get(i).isSelected())
                {
                    fileToDelete = new File(imagePreviews.get(i).getFilename());
                    fileToDelete.delete();
                    Logging.main("Deleting " + fileToDelete.getAbsolutePath());
                }
            }
            
            // The rebuild creates new labels, so no thumbnail stays selected afterwards.
            pnlPreviews.removeAll();
            LoadImagePreviews();
            pnlPreviews.revalidate();
            
            repaint();
        }
    }
    
    class DoneButtonClickHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A WINDOW_CLOSING event runs the frame's default close operation and any window
            // listeners, just as the title-bar close button would.
            reference.dispatchEvent(new WindowEvent(reference, WindowEvent.WINDOW_CLOSING)); 
        }
    }
    
   /**
    * Keeps the aspect ratio by fixing the width and scaling the height in integer arithmetic:
    * 1280x960 becomes 640x480, 1000x333 becomes 640x213 (213120/1000 truncated), and 320x240 is
    * scaled up to 640x480; a width already equal to the target is left as is.
    */
   private static Dimension getScaledDimension(Dimension imgSize, int desiredWidth) {  
        int original_width = imgSize.width;
        int original_height = imgSize.height;

        int new_width = original_width;
        int new_height = original_height;

        // first check if we need to scale width
        if (original_width != desiredWidth)
        { 
            new_width = desiredWidth;
            new_height = (new_width * original_height) / original_width;
        }

        return new Dimension(new_width, new_height);
    }
}
