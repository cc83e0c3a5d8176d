// Plain stand-in for this host package.
package icons

import java.awt.image.BufferedImage
import javax.swing.ImageIcon

object JavaScriptLanguageIcons {
  object Logos {
    /**
     * This stub gives a blank, transparent 16×16 image in place of the drawn icon.
     */
    val Jsx_16 = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
  }
}
