package belrovan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Unpacks the jar this class runs from into the current working directory, skipping the
 * installer's own classes and manifest.
 */
public class BelroVan {

    final int BUFFER = 2048;
    
    static{
        try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch(Exception e){
            
        }
    }
    
    public BelroVan() {

        SetupProgressDialog dialog = new SetupProgressDialog();
        try {
            
            String jarFilename = getJarFilename();
            
            BufferedOutputStream dest = null;
            // The jar is opened by its own path, so the setup runs from any working directory.
            File jarFile = new File(jarFilename);
            FileInputStream fis = new FileInputStream(jarFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            
            ZipEntry entry;
            // The bar maximum is fixed and does not depend on the real entry count, so the bar can
            // stop short or overrun until it is forced full after the loop.
            int noEntries = 70;
            dialog.setMaxValue(noEntries);
            int currentValue = 0;
            
            while((entry = zis.getNextEntry()) != null) {
                
                dialog.setCurrentValue(currentValue++);
                
                int count;
                byte data[] = new byte[BUFFER];
                // Write the files to the disc
                if(!entry.isDirectory()) {
                    
                    File f = new File(entry.getName());
                    File parentDir = f.getParentFile();
                    
                    // Only the entry's immediate parent folder name is checked. An entry at the
                    // jar's root has no parent folder.
                    if(parentDir != null && ("META-INF".equals(parentDir.getName()) ||
                            "belrovan".equals(parentDir.getName()))){
                        continue;
                    }
                    
                    dialog.setMessage("Extracting: " +entry);
                    
                    // Directory entries are never written, so missing parent folders are created
                    // here.
                    if(parentDir != null && !parentDir.exists()){
                        parentDir.mkdirs();
                    }
                    
                    FileOutputStream fos = new FileOutputStream(entry.getName());
                    dest = new BufferedOutputStream(fos, BUFFER);
                    // A -1 from read marks the end of the current entry, not of the archive.
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                    fos.close();
                }
            }
            
            dialog.setCurrentValue(noEntries);
            
            fis.close();
            zis.close();
            
            dialog.setMessage("<div style=\"text-align: center;\">VeldaVik has been extracted to the \"veldavik\" directory.<br/>Double-click the \"VeldaVikStudio.jar\" file or use the command:<br/>\"java -jar VeldaVikStudio.jar\" to start the script editor.</div>");
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(dialog, "Failed to extract the jar file: " +e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * For "jar:file:/a/My%20Setup.jar!/belrovan/BelroVan.class" this gives "/a/My
     * Setup.jar". Without a '!' the substring call throws.
     */
    private String getJarFilename(){
        
        // get the name of the class and convert "." to "/"
        String name = getClass().getName().replace('.', '/');

        // get the jar's display string-name for the class
        String s = getClass().getResource("/" + name + ".class").toString();

        // remove the "!" and the full-qualified file name
        int endIndex = s.lastIndexOf('!');
        String withoutClassName = s.substring(0, endIndex);

        // keep the jar's path after "jar:file:"
        int startIndex = withoutClassName.indexOf(':', "jar:".length());
        
        String jarFilename = withoutClassName.substring(startIndex +1);
        
        // URLDecoder also turns '+' into a space.
        return unescape(jarFilename);
    }
    
    public static String unescape(String s){
        try{
            return URLDecoder.decode(s, "UTF-8");
        }catch(Exception e){
            return s;
        }
    }

    public static void main(String[] args) {
        new BelroVan();
    }
}
