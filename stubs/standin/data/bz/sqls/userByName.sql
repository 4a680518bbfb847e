select id, name from t_user where name = '${name}'
