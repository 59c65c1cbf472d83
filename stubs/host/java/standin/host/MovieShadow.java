/*
 * decodeStream makes a Movie through its long constructor and fills this shadow's fields, which
 * the getters return.
 */
package standin.host;

import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;

/**
 * Stand-in for the phone's GIF decoder behind android.graphics.Movie, which is native and absent
 * under Robolectric (decodeStream gives null): it reads the GIF's size and its frames' delays
 * with javax.imageio. Frames are not drawn, as nothing is drawn on screen here.
 */
@Implements(Movie.class)
public class MovieShadow {
    private int width;
    private int height;
    private int duration;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        ImageReader reader = readers.next();
        try {
            reader.setInput(ImageIO.createImageInputStream(is));
            Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                    ClassParameter.from(long.class, 1L));
            MovieShadow shadow = Shadow.extract(movie);
            shadow.width = reader.getWidth(0);
            shadow.height = reader.getHeight(0);
            for (int i = 0, n = reader.getNumImages(true); i < n; i++) {
                IIOMetadata meta = reader.getImageMetadata(i);
                Node node = meta.getAsTree(meta.getNativeMetadataFormatName()).getFirstChild();
                for (; node != null; node = node.getNextSibling()) {
                    if ("GraphicControlExtension".equals(node.getNodeName())) {
                        // GIF delays count hundredths of a second, so ×10 gives the milliseconds
                        // Movie.duration reports: frames with delays 5 and 7 total 120 ms.
                        shadow.duration += 10 * Integer.parseInt(node.getAttributes()
                                .getNamedItem("delayTime").getNodeValue());
                    }
                }
            }
            return movie;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }
}
