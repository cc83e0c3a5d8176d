// Plain stand-in for the host's package icons.
package icons

import java.awt.image.BufferedImage
import javax.swing.ImageIcon

object JavaScriptLanguageIcons {
  object Logos {
    /** A blank placeholder. */
    val Jsx_16 = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
  }
}
