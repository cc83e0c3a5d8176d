// Plain stand-in for this host package.
package org.jetbrains.wip

import org.jetbrains.debugger.Vm

class WipVm : Vm()
