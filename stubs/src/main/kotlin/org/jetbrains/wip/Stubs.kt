// Plain stand-in for the host's package org.jetbrains.wip.
package org.jetbrains.wip

import org.jetbrains.debugger.Vm

class WipVm : Vm()
