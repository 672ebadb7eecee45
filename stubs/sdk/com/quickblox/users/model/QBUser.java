/** Stand-in for the chat SDK's user model: chat id, login, password, e-mail, and a full name that nothing here sets. */
package com.quickblox.users.model;

public class QBUser {
    private Integer id;
    private String login;
    private String password;
    private String email;
    private String fullName;

    public QBUser() {
    }

    public QBUser(String login) {
        this.login = login;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }
}
