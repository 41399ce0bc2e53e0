/*
 * Selects one of sipp's built-in scenarios by role, passing the role name with -sn ahead of the
 * shared flags, for example " -sn uas -aa".
 */
package com.evroto.prism.tf.simulator.sipp;

class SippEmbeddedScenario extends Scenario {

    public enum Role {
        uac, uas, regexp, branchc, branchs
    }

    private Role _role = null;

    protected SippEmbeddedScenario(String dname, Role role) {
        _role = role;
        _name = _role.name();
        _displayName = dname;
    }

    @Override
    public String getCommandLine() {
        return " -sn " + _name + super.getCommandLine();
    }

}
