/*
 * A mutable bean for one team member with a name and a role, both empty by default; the
 * no-argument constructor allows creating it empty and filling it through setters.
 */
package de.welredex.example;

/** One row of ExampleModel, shown by MemberView. */
public class Member {
    private String name = "";
    private String role = "";

    public Member() {
    }

    public Member(String name, String role) {
        this.name = name;
        this.role = role;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
}
