// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.enovia.changeaction.servicesimpl.ChangeActionServices;

public class ChangeActionFactory {
    public static IChangeActionServices CreateChangeActionFactory() {
        return new ChangeActionServices();
    }
}
